/*
 * Models one timeline item, either a lesson or a gap between lessons, so both kinds can share one
 * list and be read through a common end time.
 */
package info.velvara.app.ui.schedule

import info.velvara.app.domain.model.Lesson

import java.time.LocalTime

/** Een tijdslijn-element: een lesuur of een gat ertussen (velvara / pauze). */
sealed interface TimelineEntry {
    /**
     * Nullable because a lesson may have no end time, while a gap always has one.
     */
    val endTime: LocalTime?

    data class LessonEntry(
        val lesson: Lesson,
    ) : TimelineEntry {
        override val endTime: LocalTime? get() = lesson.end
    }

    data class GapEntry(
        val start: LocalTime,
        val end: LocalTime,
        val isBreak: Boolean,
    ) : TimelineEntry {
        override val endTime: LocalTime get() = end
    }
}
