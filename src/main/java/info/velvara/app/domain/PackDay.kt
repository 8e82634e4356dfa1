package info.velvara.app.domain

import java.time.LocalDate

/** De geplande les-dag waar de tas voor bedoeld is. */
data class PackDay(
    val date: LocalDate,
    val label: String,
    val lessons: List<PackLesson>,
)
