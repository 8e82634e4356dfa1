/*
 * Checks LessonFilter's date lookup, its next-school-day search and its lenient time parsing, on a
 * week map keyed by Dutch day names.
 */
package info.velvara.app.domain

import java.time.LocalDate
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LessonFilterTest {
    private val monday = LocalDate.of(2025, 1, 6)

    @Test
    fun lessonsForADateAndTheNextSchoolDay() {
        // The keys differ in case and spacing from weekOf's, and Toets is pinned to the Monday a
        // week later.
        val week = mapOf(
            " maandag" to listOf(
                les(3, "Biologie", "10:25", "11:15"),
                les(1, "Wiskunde", "08:30", "09:20"),
                les(2, "Toets", "09:20", "10:10").copy(date = monday.plusDays(7)),
            ),
            "Dinsdag" to listOf(les(1, "Engels", "08:30", "09:20", cancelled = true)),
        )
        // Results come sorted by start time, and the dated Toets is left out on the Monday it is
        // not pinned to.
        assertEquals(listOf("Wiskunde", "Biologie"), LessonFilter.forDate(week, monday).map { it.subject })
        assertEquals(listOf("Wiskunde", "Toets", "Biologie"), LessonFilter.forDate(week, monday.plusDays(7)).map { it.subject })
        // From Tuesday (only cancelled lessons) the next school day is the following Monday.
        assertEquals(monday.plusDays(7), LessonFilter.nextSchoolDay(monday.plusDays(1), week))
        // The Monday found above is six days after Tuesday, beyond a limit of five, so the search
        // returns null.
        assertNull(LessonFilter.nextSchoolDay(monday.plusDays(1), week, maxDays = 5))
    }

    @Test
    fun timesParseLeniently() {
        assertEquals(LocalTime.of(8, 5), LessonFilter.parseTime(" 8:05"))
        assertEquals(LocalTime.of(8, 5), LessonFilter.parseTime("08:05-08:55"))
        assertNull(LessonFilter.parseTime("25:00"))
        assertNull(LessonFilter.parseTime(null))
    }
}
