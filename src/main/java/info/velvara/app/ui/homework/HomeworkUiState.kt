/*
 * Holds the homework screen's state as one immutable snapshot and derives its display data from
 * the items each time a property is read. The day groups, the today and tomorrow counts and the
 * day labels all use the current Amsterdam date, so the same snapshot can give different results
 * after midnight.
 */
package info.velvara.app.ui.homework

import info.velvara.app.data.api.dto.ClassSharingDto
import info.velvara.app.data.api.dto.HomeworkItemDto
import info.velvara.app.data.api.dto.HomeworkUploadDto
import info.velvara.app.ui.components.dutchLong
import java.time.LocalDate
import java.time.ZoneId

data class HomeworkUiState(
    val initialLoading: Boolean = true,
    val refreshing: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
    val noticeIsError: Boolean = false,
    val items: List<HomeworkItemDto> = emptyList(),
    val lastUpload: HomeworkUploadDto? = null,
    val coveredTo: String? = null,
    val sharedCount: Int = 0,
    val classSharing: ClassSharingDto? = null,
    val saving: Boolean = false,
) {
    // Items with a date, grouped per day in date order, each day sorted by start time and lesson number.
    val groups: List<HomeworkDayUi>
        get() = items
            .filter { !it.date.isNullOrBlank() }
            .groupBy { it.date.orEmpty() }
            .entries
            .sortedBy { it.key }
            .map { (dateKey, dayItems) ->
                val date = runCatching { LocalDate.parse(dateKey) }.getOrNull()
                // A key that fails to parse still keeps its group, with a null date that dayLabel
                // shows as the unknown-day label.
                HomeworkDayUi(
                    dateKey = dateKey,
                    date = date,
                    label = dayLabel(date),
                    items = dayItems.sortedWith(
                        compareBy<HomeworkItemDto>({ it.startsAt.orEmpty() }, { it.lessonNumber ?: 0 })
                    ),
                )
            }

    val todayCount: Int
        get() {
            val today = LocalDate.now(ZoneId.of("Europe/Amsterdam")).toString()
            // The raw date string must equal LocalDate's ISO text exactly, so a date in any other
            // format is never counted.
            return items.count { it.date == today && it.hasHomework }
        }

    val tomorrowCount: Int
        get() {
            // plusDays rolls over month and year ends.
            val tomorrow = LocalDate.now(ZoneId.of("Europe/Amsterdam")).plusDays(1).toString()
            return items.count { it.date == tomorrow && it.hasHomework }
        }

    private fun dayLabel(date: LocalDate?): String {
        if (date == null) return "Onbekende dag"
        // Any past date, or a date three or more days ahead, falls through to the long format.
        val today = LocalDate.now(ZoneId.of("Europe/Amsterdam"))
        return when (date) {
            today -> "Vandaag"
            today.plusDays(1) -> "Morgen"
            today.plusDays(2) -> "Overmorgen"
            else -> date.dutchLong()
        }
    }
}
