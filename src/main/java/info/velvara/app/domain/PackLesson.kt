package info.velvara.app.domain

import java.time.LocalTime

/** Minimale weergave van een les op een tasdag. */
data class PackLesson(
    val subject: String,
    val start: LocalTime?,
    val room: String,
)
