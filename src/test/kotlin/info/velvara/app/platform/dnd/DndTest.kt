/*
 * Tests DndCoordinator and DndReceiver under Robolectric. Enabling DND schedules one alarm for the
 * start and one for the end of each lesson block, and each alarm's intent marks which one it is
 * with EXTRA_IS_START. Disabling removes these alarms. A delivered start broadcast switches the
 * interruption filter to alarms-only and sets dndActiveByApp, and the end broadcast restores ALL
 * and clears that flag. The coordinator leaves alone a filter the user chose, and it changes
 * nothing without notification-policy access.
 */
package info.velvara.app.platform.dnd

import android.app.Application
import android.app.NotificationManager
import android.app.NotificationManager.INTERRUPTION_FILTER_ALARMS
import android.app.NotificationManager.INTERRUPTION_FILTER_ALL
import android.app.NotificationManager.INTERRUPTION_FILTER_PRIORITY
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.test.core.app.ApplicationProvider
import info.velvara.app.container
import info.velvara.app.domain.AlarmPlanner
import info.velvara.app.platform.alarm.alarms
import info.velvara.app.platform.alarm.intent
import info.velvara.app.platform.alarm.lesson
import info.velvara.app.platform.alarm.nextSchoolDay
import info.velvara.app.platform.alarm.userWith
import info.velvara.app.waitUntil
import java.time.LocalTime
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** DND planned around the lesson blocks, silenced at the start and restored at the end. */
@RunWith(RobolectricTestRunner::class)
class DndTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val manager = app.getSystemService(NotificationManager::class.java)!!

    @Test
    fun enablingPlansStartAndEndOfEachLessonBlockAndDisablingClearsThem() = runBlocking {
        val day = nextSchoolDay()
        // Two touching lessons form one block, 08:30-10:10.
        container.cache.saveUser(userWith(lesson(day, LocalTime.of(8, 30)), lesson(day, LocalTime.of(9, 20))))
        container.dndCoordinator.setEnabled(true)
        // Turns a time on the lesson day into epoch millis in AlarmPlanner.zone, the unit that
        // triggerAtTime holds.
        val at = { t: LocalTime -> day.atTime(t).atZone(AlarmPlanner.zone).toInstant().toEpochMilli() }
        // Pairs each scheduled alarm's trigger time with its start flag, and a missing extra reads
        // as false.
        val planned = alarms().map { it.triggerAtTime to it.intent().getBooleanExtra(DndReceiver.EXTRA_IS_START, false) }
        // The comparison is a set, so order does not matter. Only two alarms are expected: a start
        // at 08:30 and an end at 10:10, with nothing at 09:20 where the two lessons touch.
        assertEquals(setOf(at(LocalTime.of(8, 30)) to true, at(LocalTime.of(10, 10)) to false), planned.toSet())

        container.dndCoordinator.setEnabled(false)
        assertTrue(alarms().isEmpty())
    }

    /** Delivers the DND alarm the way AlarmManager does and waits until it was handled. */
    private fun deliver(isStart: Boolean, expectFilter: Int) {
        // The broadcast is delivered asynchronously, so deliver polls instead of asserting at
        // once.
        app.sendBroadcast(Intent(DndReceiver.ACTION_DND).putExtra(DndReceiver.EXTRA_IS_START, isStart))
        waitUntil {
            // The wait ends only when the filter and the stored dndActiveByApp flag both match, so
            // the receiver has also written its preference.
            manager.currentInterruptionFilter == expectFilter &&
                runBlocking { container.settings.preferences.first().dndActiveByApp } == isStart
        }
    }

    @Test
    fun lessonStartSilencesAndItsEndRestoresButAUsersOwnModeStays() = runBlocking {
        // The receiver is registered for the same action the test broadcasts, and
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from inside the app.
        app.registerReceiver(DndReceiver(), IntentFilter(DndReceiver.ACTION_DND), Context.RECEIVER_NOT_EXPORTED)
        container.settings.setDndEnabled(true)
        // Access is granted so that the coordinator may change the interruption filter in the
        // steps that follow.
        shadowOf(manager).setNotificationPolicyAccessGranted(true)
        manager.setInterruptionFilter(INTERRUPTION_FILTER_ALL)

        // Starting from ALL, the start moves the filter to ALARMS and the end brings it back to
        // ALL.
        deliver(isStart = true, expectFilter = INTERRUPTION_FILTER_ALARMS)
        deliver(isStart = false, expectFilter = INTERRUPTION_FILTER_ALL)

        // A mode the user chose is neither claimed nor lifted.
        manager.setInterruptionFilter(INTERRUPTION_FILTER_PRIORITY)
        container.dndCoordinator.handleStart()
        container.dndCoordinator.handleEnd()
        assertEquals(INTERRUPTION_FILTER_PRIORITY, manager.currentInterruptionFilter)

        // Without access to DND nothing is touched.
        manager.setInterruptionFilter(INTERRUPTION_FILTER_ALL)
        shadowOf(manager).setNotificationPolicyAccessGranted(false)
        container.dndCoordinator.handleStart()
        assertEquals(INTERRUPTION_FILTER_ALL, manager.currentInterruptionFilter)
    }
}
