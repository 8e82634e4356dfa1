/*
 * Launches AlarmActivity under Robolectric with a locked keyguard and checks its Compose screen.
 * The screen shows the launch intent's extras unless AlarmState already holds a ringing alarm,
 * which is then shown instead. Stop and snooze clicks start a service with the matching action,
 * and clearing AlarmState finishes the activity.
 */
package info.velvara.app.platform.alarm

import android.app.KeyguardManager
import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import info.velvara.app.VelvaraApp
import info.velvara.app.ui.emptyComposeRule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The ringing screen over the lock screen, with snooze and stop. */
@RunWith(RobolectricTestRunner::class)
class AlarmActivityTest {
    /**
     * Only finds and clicks nodes; the activity itself is started by ActivityScenario.
     */
    @get:Rule val compose = emptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<VelvaraApp>()
    /**
     * lesson_start carries seconds and snooze_minutes asks for 45; the screen below shows 08:30
     * and 30 minutes.
     */
    private val ringing = Intent(app, AlarmActivity::class.java).putExtra("label", "morgen").putExtra("subject", "Frans")
        .putExtra("room", "B2").putExtra("lesson_start", "08:30:00").putExtra("snooze_minutes", 45)

    /** The phone is locked, as when an alarm rings at night. */
    @Before fun lock() = shadowOf(app.getSystemService(KeyguardManager::class.java)!!).setKeyguardLocked(true)

    /**
     * AlarmState is shared across tests, so it is cleared to keep one test's alarm from showing in
     * the next.
     */
    @After fun tearDown() = AlarmState.clear()

    @Test
    fun ringingScreenShowsTheFirstLessonAndStopGoesToTheService() {
        ActivityScenario.launch<AlarmActivity>(ringing).use { scenario ->
            compose.onNodeWithText("Wekker — morgen").assertExists()
            compose.onNodeWithText("tijd om op te staan").assertExists()
            compose.onNodeWithText("08:30 — Frans").assertExists()
            compose.onNodeWithText("Lokaal B2").assertExists()
            compose.onNodeWithText("Snooze 30 min").assertExists()
            compose.onNodeWithText("Stop").performClick()
            // The click shows up as the next started service, carrying the stop action and the
            // lesson's subject.
            val sent = shadowOf(app).nextStartedService
            assertEquals("info.velvara.app.action.ALARM_STOP", sent.action)
            assertEquals("Frans", sent.getStringExtra("subject"))
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }

    @Test
    fun anAlarmAlreadyRingingWinsAndItsEndClosesTheScreen() {
        // Set before launch, this alarm is shown instead of the intent's Frans lesson.
        AlarmState.show(RingingAlarm("vandaag", "Biologie", null, null, 5))
        ActivityScenario.launch<AlarmActivity>(ringing).use { scenario ->
            compose.onNodeWithText("Wekker — vandaag").assertExists()
            compose.onNodeWithText("Biologie").assertExists()
            compose.onNodeWithText("Snooze 5 min").performClick()
            assertEquals("info.velvara.app.action.ALARM_SNOOZE", shadowOf(app).nextStartedService.action)
        }
        // The second launch shows the intent's own label, so the snoozed alarm no longer holds
        // AlarmState.
        ActivityScenario.launch<AlarmActivity>(ringing).use { scenario ->
            compose.onNodeWithText("Wekker — morgen").assertExists()
            AlarmState.clear()
            // waitForIdle lets the screen react to the cleared state before the check that it is
            // finishing.
            compose.waitForIdle()
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }
}
