/*
 * Checks morningWidgetState on a MorningSnapshot saved age milliseconds before a fixed now,
 * holding DemoData's bike status or a variant of it.
 */
package info.velvara.app.domain

import info.velvara.app.data.api.dto.BikeStatusResponse
import info.velvara.app.data.local.MorningSnapshot
import info.velvara.app.di.DemoData
import org.junit.Assert.assertEquals
import org.junit.Test

class MorningWidgetStateTest {
    private val now = 1_700_000_000_000L
    private val bike = DemoData.bike()
    private fun state(status: BikeStatusResponse? = bike, age: Long = 60_000L) =
        morningWidgetState(MorningSnapshot(now - age, status), now)

    @Test
    fun widgetShowsFriendsDepartureOrNeutral() {
        assertEquals(MorningWidgetState.Match(listOf("Mo"), "08:30", "vandaag"), state())
        // A list holding only a blank name counts as no friends, so the lesson state is shown.
        val alone = bike.copy(morning = bike.morning!!.copy(friendsSameStart = listOf(" ")))
        assertEquals(MorningWidgetState.Lesson("08:30", "08:10", "vandaag"), state(alone))
        // An unreadable departure time drops the travel time but keeps the lesson.
        val noTime = alone.copy(morning = alone.morning!!.copy(departure = "??:??"))
        assertEquals(MorningWidgetState.NoTravelTime("08:30", "vandaag"), state(noTime))
        // One millisecond past the maximum age, an unlinked status or a missing snapshot each give
        // Neutral.
        assertEquals(MorningWidgetState.Neutral, state(age = MORNING_WIDGET_MAX_AGE_MILLIS + 1))
        assertEquals(MorningWidgetState.Neutral, state(bike.copy(linked = false)))
        assertEquals(MorningWidgetState.Neutral, morningWidgetState(null, now))
    }
}
