/*
 * Checks AlarmPlanner.planNextAlarm over a week where every weekday has a cancelled Engels at
 * 08:30 and Wiskunde at 09:20 in room 302, with the clock given as Amsterdam local time.
 */
package info.velvara.app.domain

import java.time.LocalTime
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AlarmPlannerTest {
    private val week = weekOf(listOf(les(1, "Engels", "08:30", "09:20", cancelled = true), les(2, "Wiskunde", "09:20", "10:10", room = "302")))
    private fun now(s: String) = ZonedDateTime.parse("${s}:00+01:00[Europe/Amsterdam]")
    private fun plan(now: String, lead: Int = 30, override: LocalTime? = null) =
        AlarmPlanner.planNextAlarm(now(now), week, lead, override)

    @Test
    fun nextAlarmIsTheFirstActiveLessonMinusTheLead() {
        // 09:20 minus the 30-minute lead gives 08:50; at exactly 08:50 the next assertion expects
        // the next day, so a trigger equal to now counts as passed.
        plan("2025-01-06T07:00")!!.run {
            assertEquals(now("2025-01-06T08:50").toInstant(), triggerAt)
            assertEquals(Triple("vandaag", "Wiskunde", "302"), Triple(dayLabel, subject, room))
        }
        // A trigger that has passed moves to the next school day, skipping the weekend.
        assertEquals("morgen", plan("2025-01-06T08:50")!!.dayLabel)
        plan("2025-01-10T09:00")!!.run { assertEquals("maandag" to now("2025-01-13T08:50").toInstant(), dayLabel to triggerAt) }
        // The lead is clamped to 0–240 minutes; a fixed time replaces it.
        assertEquals(now("2025-01-06T05:20").toInstant(), plan("2025-01-06T05:00", lead = 300)!!.triggerAt)
        assertEquals(now("2025-01-06T06:45").toInstant(), plan("2025-01-06T05:00", override = LocalTime.of(6, 45))!!.triggerAt)
        assertNull(AlarmPlanner.planNextAlarm(now("2025-01-06T05:00"), emptyMap(), 30, null))
    }
}
