package info.velvara.app.domain

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime

/**
 * The result of planning the next alarm: the instant to ring at and the
 * lesson it belongs to.
 */
data class AlarmPlan(
    val triggerAt: Instant,
    val lessonStart: LocalTime,
    val subject: String?,
    val room: String?,
    /** "vandaag" / "morgen" / day-of-week. */
    val dayLabel: String,
    /** The actual date at which the lesson starts. */
    val date: LocalDate,
)
