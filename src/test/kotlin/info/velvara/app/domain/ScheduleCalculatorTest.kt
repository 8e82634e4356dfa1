/*
 * Checks ScheduleCalculator.compute on a Monday with four active lessons and a cancelled Muziek at
 * 13:30. Clock times are given in Amsterdam local time, and the test covers status, texts,
 * remaining time and lesson progress.
 */
package info.velvara.app.domain

import info.velvara.app.domain.model.Lesson
import java.time.LocalTime
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Test

class ScheduleCalculatorTest {
    private val day = listOf(
        les(1, "Wiskunde", "08:30", "09:20", room = "302"),
        les(2, "Engels", "09:20", "10:10"),
        les(3, "Biologie", "10:25", "11:15"),
        les(4, "Kunst", "12:30", "13:20"),
        les(5, "Muziek", "13:30", "14:20", cancelled = true),
    )

    private fun at(time: String, lessons: List<Lesson> = day, date: String = "2025-01-06", hasSchedule: Boolean = true) =
        ScheduleCalculator.compute(lessons, ZonedDateTime.parse("${date}T$time:00+01:00[Europe/Amsterdam]"), hasSchedule)

    @Test
    fun dayStatusFollowsTheClock() {
        at("08:00").run {
            assertEquals(DayStatus.VOOR, status)
            assertEquals("Eerste les om 08:30 — Wiskunde", sub)
            // From 08:00 to the first lesson at 08:30 leaves 30 minutes.
            assertEquals(30L, minutesLeft)
        }
        at("08:45").run {
            assertEquals(DayStatus.LES, status)
            assertEquals("Les" to "Nu — les", title to kicker)
            assertEquals("Wiskunde — lokaal 302", sub)
            assertEquals(LocalTime.of(9, 20), until)
            // At 08:45, 15 of Wiskunde's 50 minutes have passed: 15/50 = 0.3.
            assertEquals(0.3f, progress, 0.001f)
        }
        // Half-open lessons: at 09:20 the second lesson has begun.
        assertEquals("Engels", at("09:20").currentLesson?.subject)
        // A 15-minute gap is a pause, a 75-minute gap is free time (typical lesson 50 min).
        at("10:15").run { assertEquals(DayStatus.PAUZE to "Daarna: Biologie", status to sub) }
        // 11:30 falls in the 75-minute gap after Biologie, so the free status runs until Kunst at
        // 12:30.
        at("11:30").run { assertEquals(DayStatus.VELVARA to LocalTime.of(12, 30), status to until) }
        // During the cancelled Muziek slot the day counts as free time and names the cancelled
        // lesson.
        at("13:40").run { assertEquals(DayStatus.VELVARA to "Vervallen: Muziek", status to sub) }
        at("15:00").run { assertEquals(DayStatus.VRIJ to "Geen les meer", status to sub) }
    }

    @Test
    fun daysWithoutLessons() {
        // A Saturday gives WEEKEND even with the lessons passed in.
        assertEquals(DayStatus.WEEKEND, at("10:00", date = "2025-01-11").status)
        assertEquals(DayStatus.GEEN_ROOSTER, at("10:00", hasSchedule = false).status)
        val allCancelled = day.map { it.copy(cancelled = true) }
        assertEquals("Je lessen vervallen vandaag", at("07:00", allCancelled).sub)
        // Before the day, all-cancelled lessons give the cancellation text; at 17:00, with Muziek
        // removed, the plain no-lessons text is expected.
        assertEquals("Geen lessen vandaag", at("17:00", allCancelled.filter { it.hour != 5 }).sub)
    }
}
