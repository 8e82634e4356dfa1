/*
 * Caches a user with one 08:30 lesson on the next school day and turns on the alarm and DND. It
 * then checks that RescheduleReceiver re-arms both only on boot completed.
 */
package info.velvara.app.platform.alarm

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import info.velvara.app.container
import info.velvara.app.domain.AlarmPlanner
import info.velvara.app.platform.dnd.DndReceiver
import info.velvara.app.waitUntil
import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlarmManager

/** After a reboot the alarm and the DND windows are set again. */
@RunWith(RobolectricTestRunner::class)
class RescheduleReceiverTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun bootCompletedReArmsAlarmAndDndWhileOtherBroadcastsAreIgnored() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val day = nextSchoolDay()
        container.cache.saveUser(userWith(lesson(day, LocalTime.of(8, 30))))
        runBlocking {
            container.settings.setAlarmEnabled(true)
            container.settings.setAlarmLead(30)
            container.settings.setDndEnabled(true)
        }
        // Called directly with another action, the receiver schedules nothing.
        RescheduleReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertTrue(alarms().isEmpty())

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        val dnd = { alarms().filter { it.intent().action == DndReceiver.ACTION_DND } }
        // Polls until the alarm clock and both DND alarms appear, then asserts their times.
        waitUntil { alarms().any { it.alarmClockInfo != null } && dnd().size == 2 }
        val at = { h: Int, m: Int -> day.atTime(h, m).atZone(AlarmPlanner.zone).toInstant().toEpochMilli() }
        // 08:30 minus the 30-minute lead gives 08:00.
        assertEquals(at(8, 0), alarms().single { it.alarmClockInfo != null }.triggerAtTime)
        // DND switches at the lesson's start, 08:30, and at its end, 09:20, since the test lesson
        // lasts 50 minutes.
        assertEquals(listOf(at(8, 30), at(9, 20)), dnd().map { it.triggerAtTime }.sorted())
    }
}
