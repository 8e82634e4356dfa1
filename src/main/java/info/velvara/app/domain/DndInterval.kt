package info.velvara.app.domain

import java.time.Instant

/** One do-not-disturb window, from the start of a lesson block to its end. */
data class DndInterval(val start: Instant, val end: Instant)
