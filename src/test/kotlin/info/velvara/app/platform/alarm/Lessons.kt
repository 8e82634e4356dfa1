/*
 * Helpers for the alarm tests. They build a user whose roster groups dated lessons by day key,
 * find today and the next weekday in the planner's zone, and read the shadow AlarmManager's
 * scheduled alarms.
 */
package info.velvara.app.platform.alarm

import android.app.AlarmManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import info.velvara.app.data.api.dto.LessonDto
import info.velvara.app.data.api.dto.UserDto
import info.velvara.app.domain.AlarmPlanner
import info.velvara.app.domain.LessonFilter
import java.time.LocalDate
import java.time.LocalTime
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** Test data: a pupil whose roster holds [lessons] (each pinned to its date). */
fun userWith(vararg lessons: LessonDto) = UserDto(
    email = "sam@school.nl",
    weeklySchedule = lessons.groupBy { LessonFilter.dayKey(LocalDate.parse(it.date)) },
)

/**
 * Each lesson lasts 50 minutes; times go through LessonFilter.formatTime, and the date is stored
 * as an ISO string.
 */
fun lesson(date: LocalDate, start: LocalTime, subject: String = "Wiskunde", room: String = "A12", cancelled: Boolean = false) =
    LessonDto(
        subject = subject, lokaal = room, date = date.toString(), cancelled = cancelled,
        startTijd = LessonFilter.formatTime(start), eindTijd = LessonFilter.formatTime(start.plusMinutes(50)),
    )

fun today(): LocalDate = LocalDate.now(AlarmPlanner.zone)

/**
 * Starts from tomorrow, so today is never returned; dayOfWeek values 1 to 5 are Monday to Friday,
 * so from a Friday this gives the Monday.
 */
fun nextSchoolDay(): LocalDate = generateSequence(today().plusDays(1)) { it.plusDays(1) }.first { it.dayOfWeek.value <= 5 }

fun alarms(): List<ShadowAlarmManager.ScheduledAlarm> =
    shadowOf(ApplicationProvider.getApplicationContext<Context>().getSystemService(AlarmManager::class.java)).scheduledAlarms

/** The intent an alarm will deliver. */
fun ShadowAlarmManager.ScheduledAlarm.intent() = shadowOf(operation).savedIntent
