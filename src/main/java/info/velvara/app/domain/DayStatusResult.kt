/*
 * Carries one DayStatus with its three display strings, plus optional times, current and next
 * lesson, and counters that default to null or zero when unset.
 */
package info.velvara.app.domain

import info.velvara.app.domain.model.Lesson
import java.time.LocalTime

/**
 * As a data class, two results are equal only when every field matches, including both Lesson
 * values.
 */
data class DayStatusResult(
    val status: DayStatus,
    val title: String,
    val kicker: String,
    val sub: String,
    val until: LocalTime? = null,
    val currentLesson: Lesson? = null,
    val nextLesson: Lesson? = null,
    /** Minutes remaining; 0 by default. */
    val minutesLeft: Long = 0,
    /** Progress value; 0f by default. */
    val progress: Float = 0f,
    val start: LocalTime? = null,
    val end: LocalTime? = null,
)
