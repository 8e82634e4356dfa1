/*
 * Checks which day PackPlanner.targetDay picks and how it labels it, over a week where every
 * weekday has Wiskunde at 08:30 and a cancelled Gym.
 */
package info.velvara.app.domain

import java.time.LocalDate
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PackPlannerTest {
    private val week = weekOf(listOf(les(1, "Wiskunde", "08:30", "09:20"), les(2, "Gym", "09:20", "10:10", cancelled = true)))
    private fun target(at: String) = PackPlanner.targetDay(ZonedDateTime.parse("${at}:00+01:00[Europe/Amsterdam]"), week)

    @Test
    fun packDayIsTodayUntilTheFirstLessonThenTheNextSchoolDay() {
        target("2025-01-06T08:00")!!.run { assertEquals(LocalDate.of(2025, 1, 6) to "Vandaag", date to label) }
        // Only the active lesson is listed; the cancelled Gym is left out.
        assertEquals(1, target("2025-01-06T08:00")!!.lessons.size)
        // At 08:30 the first lesson has begun, so the next day is picked.
        target("2025-01-06T08:30")!!.run { assertEquals(LocalDate.of(2025, 1, 7) to "Morgen", date to label) }
        // On Friday after the first lesson the weekend is skipped, and a day beyond tomorrow gets
        // a full date label.
        target("2025-01-10T09:00")!!.run { assertEquals(LocalDate.of(2025, 1, 13) to "Maandag 13 januari", date to label) }
        assertNull(PackPlanner.targetDay(ZonedDateTime.parse("2025-01-06T08:00:00+01:00[Europe/Amsterdam]"), emptyMap()))
    }
}
