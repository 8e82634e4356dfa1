/*
 * Follows an alarm from AlarmReceiver to AlarmService. The receiver turns the alarm broadcast into
 * a start intent, which the test hands to a service it builds and starts by hand. Later commands
 * reuse that service with a new action, and results are read from AlarmState, the service's shadow
 * and the shadow AlarmManager.
 */
package info.velvara.app.platform.alarm

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** AlarmReceiver starts AlarmService, which rings until snooze, stop or the automatic snooze. */
@RunWith(RobolectricTestRunner::class)
class AlarmRingingTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * AlarmState is shared across tests, so any alarm left ringing is cleared.
     */
    @After fun tearDown() = AlarmState.clear()

    /** The alarm fires: the receiver hands its extras to the service, which starts ringing. */
    private fun ring(): ServiceController<AlarmService> {
        // No room extra is given, so the ringing alarm below has a null room.
        AlarmReceiver().onReceive(app, Intent(AlarmReceiver.ACTION_ALARM).putExtra("label", "morgen")
            .putExtra("subject", "Frans").putExtra("lesson_start", "08:30").putExtra("snooze_minutes", 45))
        val start = shadowOf(app).nextStartedService
        assertEquals(AlarmService.ACTION_START, start.action)
        // Robolectric only records started services, so the service is built from the captured
        // intent and run with startId 1.
        return Robolectric.buildService(AlarmService::class.java, start).create().startCommand(0, 1)
    }

    /**
     * Delivers a further command carrying only an action, as startId 2.
     */
    private fun ServiceController<AlarmService>.send(action: String) =
        withIntent(Intent(app, AlarmService::class.java).setAction(action)).startCommand(0, 2)

    @Test
    fun ringingAlarmShowsItsScreenAndSnoozesForItsMinutes() {
        val service = ring()
        // The 45 minutes asked for arrive as 30.
        assertEquals(RingingAlarm("morgen", "Frans", null, "08:30", 30), AlarmState.current.value)
        val shadow = shadowOf(service.get())
        assertEquals(AlarmService.NOTIFICATION_ID, shadow.lastForegroundNotificationId)
        val screen = shadowOf(shadow.lastForegroundNotification.fullScreenIntent).savedIntent
        assertEquals(AlarmActivity::class.java.name, screen.component?.className)

        service.send(AlarmService.ACTION_SNOOZE)
        assertNull(AlarmState.current.value)
        assertTrue(shadow.isStoppedBySelf)
        val snooze = alarms().single()
        // 29 to 30 minutes ahead: the 30-minute snooze minus the time the test took.
        assertTrue(snooze.triggerAtTime - System.currentTimeMillis() in 29 * 60_000L..30 * 60_000L)
        assertEquals("Frans", snooze.intent().getStringExtra(AlarmReceiver.EXTRA_SUBJECT))
    }

    @Test
    fun stopEndsTheAlarmAndDropsTheSnooze() {
        ring().send(AlarmService.ACTION_SNOOZE)
        // A fresh ring after the snooze, then stop; the empty alarm list shows that stop also
        // cancelled the pending snooze.
        val service = ring().send(AlarmService.ACTION_STOP)
        assertNull(AlarmState.current.value)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertTrue(alarms().isEmpty())
    }

    @Test
    fun unansweredAlarmSnoozesItselfAfterFiveMinutes() {
        ring()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4))
        assertEquals("morgen", AlarmState.current.value?.label)
        // The fifth minute without an answer clears the alarm and leaves one snooze alarm set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertNull(AlarmState.current.value)
        assertEquals(1, alarms().size)
    }

    @Test
    fun otherBroadcastsDoNotRing() {
        AlarmReceiver().onReceive(app, Intent("info.velvara.app.action.OTHER"))
        assertNull(shadowOf(app).nextStartedService)
    }
}
