package info.velvara.app.ui.schedule

import info.velvara.app.domain.ScheduleCalculator
import info.velvara.app.domain.model.Lesson
import java.time.Duration
import java.time.LocalTime

/**
 * Build a timeline of lesson and gap entries from the day's lessons.
 *
 * Lessons without a start or end time are excluded from the timeline.
 * A gap is only inserted when a lesson starts after the latest end seen so far.
 * Gaps shorter than 2 minutes are suppressed (treated as adjacent lessons).
 */
private fun buildTimeline(lessons: List<Lesson>): List<TimelineEntry> {
    val timed = lessons.filter { it.start != null && it.end != null }.sortedBy { it.start }
    if (timed.isEmpty()) return emptyList()

    val entries = mutableListOf<TimelineEntry>()
    var maxEndSoFar: LocalTime? = null

    for (lesson in timed) {
        val lessonStart = lesson.start ?: continue
        val lessonEnd = lesson.end ?: continue

        if (maxEndSoFar != null && lessonStart.isAfter(maxEndSoFar)) {
            val gapMinutes = Duration.between(maxEndSoFar, lessonStart).toMinutes()
            // toMinutes truncates, so a 1 minute 59 second gap counts as 1 and is dropped.
            if (gapMinutes >= 2) {
                val isPauze = ScheduleCalculator.isPauze(maxEndSoFar, lessonStart, timed)
                entries.add(TimelineEntry.GapEntry(maxEndSoFar, lessonStart, isPauze))
            }
        }

        entries.add(TimelineEntry.LessonEntry(lesson))

        // Keep the latest end, not the last lesson's end, so a lesson nested inside another
        // (9:00–10:30 holding 9:30–10:00) opens no gap before 10:30.
        if (maxEndSoFar == null || lessonEnd.isAfter(maxEndSoFar)) {
            maxEndSoFar = lessonEnd
        }
    }

    return entries
}

private fun isCurrentLesson(lesson: Lesson, now: LocalTime): Boolean {
    val start = lesson.start ?: return false
    val end = lesson.end ?: return false
    // Start is inclusive and end exclusive, so at a shared boundary only the later lesson is
    // current.
    return !lesson.cancelled && !now.isBefore(start) && now.isBefore(end)
}
