/*
 * Feeds AlarmPrecheck.decide an alarm planned for 08:00 before Wiskunde at 08:30 in 302, checked
 * at 07:59, together with a freshly planned next alarm and the planned day's lessons, and expects
 * Unchanged, Cancelled or Updated.
 */
package info.velvara.app.domain

import info.velvara.app.domain.model.Lesson
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Test

class AlarmPrecheckTest {
    private fun t(s: String) = ZonedDateTime.parse("${s}:00+01:00[Europe/Amsterdam]")
    private val planned = t("2025-01-07T08:00").toInstant()
    private val now = t("2025-01-07T07:59")
    private val lessons = listOf(les(1, "Wiskunde", "08:30", "09:20", room = "302"))
    private fun next(at: String, room: String? = "302") =
        AlarmPlan(t(at).toInstant(), LocalTime.of(8, 30), "Wiskunde", room, "vandaag", LocalDate.parse(at.take(10)))
    private fun decide(next: AlarmPlan?, onPlannedDate: List<Lesson> = lessons, now: ZonedDateTime = this.now) =
        AlarmPrecheck.decide(now, planned, "Wiskunde", "302", LocalTime.of(8, 30), next, onPlannedDate)

    @Test
    fun precheckKeepsCancelsOrMovesTheAlarm() {
        assertEquals(AlarmPrecheckDecision.Unchanged, decide(next("2025-01-07T08:00")))
        // No new plan while the day still has an active lesson keeps the alarm.
        assertEquals(AlarmPrecheckDecision.Unchanged, decide(null))
        val cancelled = lessons.map { it.copy(cancelled = true) }
        assertEquals(AlarmPrecheckDecision.Cancelled, decide(null, cancelled))
        // The day's lessons fell away: the alarm moves to the next school day.
        val tomorrow = next("2025-01-08T08:00")
        assertEquals(AlarmPrecheckDecision.Updated(tomorrow), decide(tomorrow, cancelled))
        // A next-day plan is ignored while the planned day still has its active lesson.
        assertEquals(AlarmPrecheckDecision.Unchanged, decide(tomorrow))
        // Same day: a changed room or time reschedules, a trigger already due is left alone.
        val moved = next("2025-01-07T08:00", room = "105")
        assertEquals(AlarmPrecheckDecision.Updated(moved), decide(moved))
        val later = next("2025-01-07T09:00")
        assertEquals(AlarmPrecheckDecision.Updated(later), decide(later))
        // Here now, 09:00, is past the planned 08:00 and equal to the new trigger.
        assertEquals(AlarmPrecheckDecision.Unchanged, decide(later, now = t("2025-01-07T09:00")))
    }
}
