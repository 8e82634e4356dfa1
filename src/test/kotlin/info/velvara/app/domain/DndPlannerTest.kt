/*
 * Checks how DndPlanner turns lessons into do-not-disturb intervals, for one day and for a run of
 * days.
 */
package info.velvara.app.domain

import java.time.LocalDate
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Test

class DndPlannerTest {
    private val zone = AlarmPlanner.zone
    private fun i(from: String, to: String) = DndInterval(
        ZonedDateTime.parse("${from}:00+01:00[Europe/Amsterdam]").toInstant(),
        ZonedDateTime.parse("${to}:00+01:00[Europe/Amsterdam]").toInstant(),
    )
    /**
     * Unsorted lessons: Extra lies inside Engels, Biologie is cancelled and Kunst starts and ends
     * at 12:30, so only two blocks remain.
     */
    private val day = listOf(
        les(2, "Engels", "09:20", "10:10"),
        les(1, "Wiskunde", "08:30", "09:20"),
        les(3, "Extra", "09:30", "09:50"),
        les(4, "Biologie", "10:25", "11:15", cancelled = true),
        les(5, "Kunst", "12:30", "12:30"),
        les(6, "Muziek", "13:00", "13:50"),
    )

    @Test
    fun lessonBlocksMergeAndSkipCancelledEmptyAndWeekendLessons() {
        val monday = LocalDate.of(2025, 1, 6)
        // 08:30–09:20 and 09:20–10:10 touch, so they merge into one block ending at 10:10.
        assertEquals(
            listOf(i("2025-01-06T08:30", "2025-01-06T10:10"), i("2025-01-06T13:00", "2025-01-06T13:50")),
            DndPlanner.intervalsForDay(monday, day, zone),
        )
        // Four days from Friday run Friday to Monday; the weekend adds no blocks, so there are two
        // on Friday and two on Monday.
        val fromFriday = DndPlanner.intervalsForDays(LocalDate.of(2025, 1, 10), 4, weekOf(day), zone)
        assertEquals(listOf("2025-01-10", "2025-01-10", "2025-01-13", "2025-01-13"), fromFriday.map { it.start.atZone(zone).toLocalDate().toString() })
        // A day count of zero still yields Monday's two blocks.
        assertEquals(2, DndPlanner.intervalsForDays(monday, 0, weekOf(day), zone).size)
    }
}
