/*
 * Exercises AlarmSettingsRoute on its own inside a NavHost. The mock server serves a pupil with
 * one lesson, and the other two destinations show plain text markers. Results are read through
 * Robolectric's AlarmManager shadow, both the next alarm clock time and the actions and extras of
 * the scheduled intents. Permissions are flipped on system-service shadows and picked up through
 * resume(). Settings are reset before every test, because expected times such as 08:00 depend on
 * the default 30-minute lead.
 */
package info.velvara.app.ui.navigation

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import info.velvara.app.VelvaraApp
import info.velvara.app.domain.AlarmPlanner
import info.velvara.app.json
import info.velvara.app.platform.alarm.AlarmReceiver
import info.velvara.app.platform.dnd.DndReceiver
import info.velvara.app.startTestServer
import info.velvara.app.ui.androidComposeRule
import info.velvara.app.ui.theme.VelvaraTheme
import info.velvara.app.user
import info.velvara.app.waitUntil
import java.time.Instant
import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager

/** The alarm settings through the "alarm" tab: a pupil with Wiskunde at 08:30 (lokaal 12) every day. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class AlarmSettingsRouteTest {
    @get:Rule val compose = androidComposeRule<ComponentActivity>()

    /**
     * Keyed by path only in this file and mutable, so a test can replace the profile or roster
     * reply before show().
     */
    private val routes = mutableMapOf(
        "/api/auth/me" to json(user("""{"hour":1,"subject":"Wiskunde","lokaal":"12","startTijd":"08:30","eindTijd":"09:20"}""")),
        "/api/roster/state" to json("""{"zermelo_linked":true}"""),
    )
    private val server = startTestServer(routes)
    private val app = ApplicationProvider.getApplicationContext<VelvaraApp>()
    /**
     * Tests read nextAlarmClock from this manager and inspect its shadow.
     */
    private val alarmManager = app.getSystemService(AlarmManager::class.java)!!

    /** The settings store lives as long as the test process, so each test starts from the defaults. */
    @Before fun defaults() {
        // Resets to alarm off, a 30-minute lead, a 5-minute snooze and quiet mode off. Lesson
        // start 08:30 minus the 30-minute lead gives the 08:00 that the first test expects.
        runBlocking { with(app.container.settings) { setAlarmEnabled(false); setAlarmLead(30); setAlarmSnooze(5); setDndEnabled(false) } }
    }

    @After fun stop() = server.shutdown()

    private fun has(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = waitUntil(10_000) { has(text) }
    /**
     * Switch 0 is the alarm itself and switch 1 is quiet during lessons, in composition order.
     */
    private fun switch(i: Int) = compose.onAllNodes(isToggleable())[i].performClick()
    /**
     * Converts the trigger time to a clock time in AlarmPlanner.zone so it can be compared with
     * lesson times. nextAlarmClock is null until something is armed, so callers wait for it first.
     */
    private fun nextAlarmTime() = Instant.ofEpochMilli(alarmManager.nextAlarmClock.triggerTime).atZone(AlarmPlanner.zone).toLocalTime()
    /**
     * Unwraps each scheduled PendingIntent to the Intent it carries, so its action and extras can
     * be checked.
     */
    private fun armed() = shadowOf(alarmManager).scheduledAlarms.map { shadowOf(it.operation).savedIntent }
    private fun dndAlarms() = armed().filter { it.action == DndReceiver.ACTION_DND }

    private fun show() {
        val tick = mutableIntStateOf(0)
        compose.setContent {
            val nav = rememberNavController()
            VelvaraTheme {
                NavHost(nav, startDestination = "alarm") {
                    composable("alarm") { AlarmSettingsRoute(app.container, nav, tick).Content(this, it) }
                    composable("roster-connect") { Text("Roosterkoppeling") }
                    composable("profile") { Text("Profielscherm") }
                }
            }
        }
    }

    /** Back from system settings: the screen re-reads the rights on resume. */
    private fun resume() {
        // Dropping to STARTED and coming back to RESUMED fires a fresh resume, which is where the
        // screen re-reads the rights.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    }

    @Test
    fun alarmSwitchSetsTheFirstLessonAlarmAndTheLeadMovesIt() {
        // Without the exact-alarm right no alarm can be armed; the test-alarm case shows the
        // failure message in that state.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        show()
        waitFor("Eerste les 08:30 — Wiskunde, lokaal 12")
        switch(0)
        waitUntil(10_000) { alarmManager.nextAlarmClock != null }
        waitFor("Wekker aan")
        assertEquals(LocalTime.of(8, 0), nextAlarmTime())
        compose.onNodeWithText("08:00").assertExists()

        compose.onNodeWithContentDescription("Wekker aanpassen").performClick()
        // A 45-minute lead moves the alarm to 08:30 minus 45 minutes, which is 07:45. The label
        // updates first and the re-armed time is then polled.
        compose.onNodeWithText("45 min").performClick()
        waitFor("45 min eerder · snooze 5 min")
        waitUntil(10_000) { nextAlarmTime() == LocalTime.of(7, 45) }
        compose.onNodeWithText("10 min").performClick()
        waitFor("45 min eerder · snooze 10 min")
        // The armed alarm rings with the new snooze length.
        waitUntil(10_000) { armed().any { it.action == AlarmReceiver.ACTION_ALARM && it.getIntExtra(AlarmReceiver.EXTRA_SNOOZE, 0) == 10 } }
        compose.onNodeWithText("Klaar").performClick()

        // The profile button leaves the settings screen for the profile destination.
        compose.onNodeWithContentDescription("Profiel").performClick()
        compose.onNodeWithText("Profielscherm").assertExists()
    }

    @Test
    fun withoutARosterTheCardLinksToRosterConnect() {
        // A user with no lessons and an empty roster state, so there is no first lesson to show.
        routes["/api/auth/me"] = json("""{"email":"alex@school.nl"}""")
        routes["/api/roster/state"] = json("{}")
        show()
        waitFor("Koppel je rooster om de wekker te laten werken.")
        // The time slot shows a dash when there is no lesson.
        compose.onNodeWithText("—").assertExists()
        compose.onNodeWithText("Rooster koppelen").performClick()
        compose.onNodeWithText("Roosterkoppeling").assertExists()
    }

    @Test
    fun testAlarmRingsAMinuteFromNowOnlyWithTheExactAlarmRight() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        show()
        compose.onNodeWithContentDescription("Wekker aanpassen").performClick()
        compose.onNodeWithText("Test de wekker (over 1 minuut)").performClick()
        waitFor("Testwekker gepland over 1 minuut. Zet je geluid aan.")
        // The test alarm should fire one minute ahead. The window starts at 50 s to allow for the
        // time the test has already spent.
        assertTrue(alarmManager.nextAlarmClock.triggerTime - System.currentTimeMillis() in 50_000L..60_000L)

        // With the right revoked, the same button must report that it could not schedule.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        compose.onNodeWithText("Test de wekker (over 1 minuut)").performClick()
        waitFor("Kon de testwekker niet plannen. Sta exacte wekkers toe.")
    }

    @Test
    fun missingRightsShowCardsThatOpenTheirSettingsUntilAllAreGranted() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        show()
        waitFor("Precieze wekker")
        compose.onNodeWithText("Meldingen").assertExists()
        compose.onNodeWithText("Batterijbesparing").assertExists()
        // The last Openen button belongs to the exact-alarm card, as the launched settings action
        // confirms.
        compose.onAllNodesWithText("Openen").onLast().performClick()
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app).nextStartedActivity.action)

        // Switching the alarm on without the right keeps it from arming and shows the hint
        // instead.
        switch(0)
        waitFor("Sta exacte wekkers toe om de wekker te laten afgaan.")

        // All four rights are granted on the shadows here, and resume() makes the screen notice
        // them.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(NotificationManager::class.java)!!).setNotificationPolicyAccessGranted(true)
        shadowOf(app.getSystemService(PowerManager::class.java)!!).setIgnoringBatteryOptimizations(app.packageName, true)
        resume()
        waitFor("Alle rechten ingeregeld. De wekker gaat af en je wordt niet gestoord tijdens de les.")
        // Once every right is granted, the exact-alarm card is gone.
        assertTrue(!has("Precieze wekker"))
    }

    @Test
    fun quietDuringLessonsArmsDndAlarmsAndAsksForAccess() {
        show()
        waitFor("Eerste les 08:30 — Wiskunde, lokaal 12")
        // Quiet mode arms its receiver alarms even before Do Not Disturb access is granted, and
        // asks for that access.
        switch(1)
        waitFor("Sta toegang tot Niet storen toe om dit te gebruiken.")
        compose.onNodeWithText("Automatisch").assertExists()
        compose.onNodeWithText("Je hebt nog geen toegang tot Niet storen.").assertExists()
        assertTrue(dndAlarms().isNotEmpty())
        compose.onAllNodesWithText("Toegang geven")[0].performClick()
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity.action)

        // Switching it off hides the Automatisch row and cancels every DND alarm.
        switch(1)
        waitUntil(10_000) { !has("Automatisch") }
        assertTrue(dndAlarms().isEmpty())
    }
}
