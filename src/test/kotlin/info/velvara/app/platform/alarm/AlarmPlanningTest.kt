/*
 * Checks AlarmCoordinator, reached through the container, against Robolectric's shadow
 * AlarmManager. reschedule plans from the cached user and the settings and sets two alarms, while
 * scheduleTest sets one a minute ahead. Results are read back from the scheduled alarms and the
 * intents they would deliver.
 */
package info.velvara.app.platform.alarm

import info.velvara.app.container
import info.velvara.app.domain.AlarmPlanner
import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlarmManager

/** The alarm planned in AlarmManager with its precheck, and the test alarm. */
@RunWith(RobolectricTestRunner::class)
class AlarmPlanningTest {
    /**
     * Declared as a getter, so every use reads the container's current coordinator.
     */
    private val coordinator get() = container.alarmCoordinator

    @Test
    fun enabledAlarmIsSetForTheFirstLessonMinusTheLeadWithAPrecheckAMinuteEarlier() = runBlocking {
        // Grants the exact-alarm right in the shadow; the second test shows that scheduleTest
        // refuses without it.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val day = nextSchoolDay()
        container.cache.saveUser(userWith(lesson(day, LocalTime.of(8, 30), "Biologie", "B2")))
        container.settings.setAlarmEnabled(true)
        container.settings.setAlarmLead(45)

        val plan = coordinator.reschedule()!!
        // 08:30 minus the 45-minute lead is 07:45 on that day.
        val trigger = day.atTime(7, 45).atZone(AlarmPlanner.zone).toInstant().toEpochMilli()
        assertEquals(trigger, plan.triggerAt.toEpochMilli())
        // The ringing alarm is the one set with alarm-clock info; the precheck has none.
        val real = alarms().single { it.alarmClockInfo != null }
        assertEquals(trigger, real.triggerAtTime)
        val extras = real.intent()
        assertEquals(AlarmReceiver.ACTION_ALARM, extras.action)
        assertEquals("Biologie", extras.getStringExtra(AlarmReceiver.EXTRA_SUBJECT))
        assertEquals("B2", extras.getStringExtra(AlarmReceiver.EXTRA_ROOM))
        assertEquals("08:30", extras.getStringExtra(AlarmReceiver.EXTRA_LESSON_START))
        val precheck = alarms().single { it.alarmClockInfo == null }
        // 60 000 ms: the precheck fires one minute before the alarm.
        assertEquals(trigger - 60_000, precheck.triggerAtTime)
        assertEquals(AlarmPrecheckReceiver.ACTION_PRECHECK, precheck.intent().action)

        // Switching the alarm off removes both.
        container.settings.setAlarmEnabled(false)
        assertNull(coordinator.reschedule())
        assertTrue(alarms().isEmpty())
    }

    @Test
    fun testAlarmRingsInAMinuteOnlyWithTheExactAlarmRight() = runBlocking {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        assertTrue(coordinator.scheduleTest())
        val test = alarms().single()
        // A window of 50 to 60 seconds allows for time passing between scheduling and this check.
        assertTrue(test.triggerAtTime - System.currentTimeMillis() in 50_000..60_000)
        assertEquals("Testwekker", test.intent().getStringExtra(AlarmReceiver.EXTRA_LABEL))

        // Cancelling first means the empty list below shows that the refused attempt set nothing.
        coordinator.cancel()
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertFalse(coordinator.scheduleTest())
        assertTrue(alarms().isEmpty())
    }
}
