package info.velvara.app.domain.model

import java.time.LocalDate
import java.time.LocalTime

/** One lesson hour on a given date, with its change flags. */
data class Lesson(
    val hour: Int = 0,
    val subject: String = "",
    val teacher: String = "",
    val room: String = "",
    val start: LocalTime? = null,
    val end: LocalTime? = null,
    val date: LocalDate? = null,
    val cancelled: Boolean = false,
    val changed: Boolean = false,
    val moved: Boolean = false,
) {
    /** Not cancelled and has both a start and an end time. */
    val isActive: Boolean
        get() = !cancelled && start != null && end != null

    val isCancelled: Boolean get() = cancelled

    /** A changed lesson (substitute or other room). */
    val isSub: Boolean get() = changed
}
