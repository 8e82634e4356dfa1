/*
 * Drives the notifications settings screen in a one-destination NavHost against a local mock
 * server, then checks both the requests the screen sends and what it shows. The server's replies
 * come from a mutable routes map. A test may change routes before calling start, which grants or
 * withholds the notification permission, starts the server and composes the screen. Tests also
 * swap entries mid-test so the next call fails or succeeds. The @After shutdown needs server to be
 * set, so every test must call start.
 */
package info.velvara.app.ui.settings

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import info.velvara.app.container
import info.velvara.app.json
import info.velvara.app.startTestServer
import info.velvara.app.ui.await
import info.velvara.app.ui.awaitRequest
import info.velvara.app.ui.click
import info.velvara.app.ui.composeRule
import info.velvara.app.ui.navigation.NotificationsRoute
import info.velvara.app.ui.theme.VelvaraTheme
import info.velvara.app.waitUntil
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The notifications screen through its route. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class NotificationsScreenTest {
    @get:Rule val rule = composeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Keys are "METHOD path". This default user reply carries no push_categories, yet
     * choosesWhichPushesToGet first sees all three categories listed as on.
     */
    private val routes = mutableMapOf(
        "GET /api/auth/me" to json("""{"email":"pim@school.nl","naam":"Pim","push_notifications_enabled":true}"""),
    )
    private lateinit var server: MockWebServer

    @After fun stop() = server.shutdown()

    private fun start(allowed: Boolean = true) {
        // The grant has to happen before composition so the screen finds the permission when it
        // first shows; with allowed false nothing is granted.
        if (allowed) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        server = startTestServer(routes)
        rule.setContent {
            VelvaraTheme {
                val nav = rememberNavController()
                NavHost(nav, "notifications") { composable("notifications") { NotificationsRoute(container, nav)(this, it) } }
            }
        }
        // Returning only after this heading appears means each test begins on a loaded screen.
        rule.await("Meldingen op je account")
    }

    /**
     * Indexes follow the tree order of toggleable nodes. In choosesWhichPushesToGet, 0 is roster,
     * 1 gaps, 3 the bike board and 4 the account-wide push switch, so a layout change shifts them.
     */
    private fun switch(i: Int) = rule.onAllNodes(isToggleable())[i]
    /**
     * Blocks until a request matching call arrives and returns its body as text, so asserting on
     * it also proves the call was made.
     */
    private fun sent(call: String) = server.awaitRequest(call).body.readUtf8()

    @Test
    fun permissionCardGoesOnceAllowed() {
        start(allowed = false)
        // Without the permission, the test-notification button is disabled and the hint below is
        // shown.
        rule.onNodeWithText("Stuur testmelding").assertIsNotEnabled()
        rule.await("Sta eerst meldingen toe op dit apparaat.")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The permission is granted only now, so the screen must recheck it on this click rather
        // than keep what it read at start.
        rule.click("Meldingen inschakelen")
        // Polls for up to 5 seconds until no "Meldingen staan uit" text is left.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Meldingen staan uit").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun choosesWhichPushesToGet() {
        routes["POST /api/push/prefs"] = json("""{"push_categories":{"roster":false,"gaps":true,"crew":true}}""")
        routes["POST /api/settings/bike-prikbord"] = json("""{"bike_prikbord_push":false}""")
        routes["POST /api/profile/update"] = json("{}")
        start()
        rule.await("AAN · ROOSTER TUSSENUREN CREW")
        switch(0).performClick()
        // Turning roster off sends the whole category map, with the untouched gaps and crew still
        // true, not just the changed key.
        assertEquals("""{"roster":false,"gaps":true,"crew":true}""", sent("POST /api/push/prefs"))
        rule.await("Voorkeur opgeslagen.")
        switch(0).assertIsOff()
        // A failed save puts the switch back.
        routes["POST /api/push/prefs"] = json("""{"error":"Even niet."}""", 500)
        // This save gets a 500 reply, and the screen shows its error text as is.
        switch(1).performClick()
        rule.await("Even niet.")
        switch(1).assertIsOn()
        switch(3).performClick()
        // The request key is enabled, though the reply uses bike_prikbord_push.
        assertEquals("""{"enabled":false}""", sent("POST /api/settings/bike-prikbord"))
        rule.await("Prikbordseintje van fietsmaatjes staat uit.")
        switch(4).performClick()
        // The account-wide switch goes through the profile update call, not the push prefs call.
        assertEquals("""{"push_notifications_enabled":false}""", sent("POST /api/profile/update"))
        rule.await("Meldingen staan uit.")
        rule.click("Opnieuw laden")
        // The reload is proven by a second GET of the user.
        server.awaitRequest("GET /api/auth/me")
    }

    @Test
    fun sendsALocalTestNotification() {
        start()
        rule.click("Stuur testmelding")
        rule.await("Testmelding verstuurd. Kijk in je meldingen.")
        // No route is needed: the notification is posted through the system NotificationManager
        // and read back from its Robolectric shadow.
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posting can lag behind the confirmation text, so this polls.
        waitUntil { shadowOf(nm).allNotifications.isNotEmpty() }
        // single() also fails if more than one notification was posted; "android.title" is the
        // extras key Android uses for a notification's title.
        assertEquals("Testmelding Velvara", shadowOf(nm).allNotifications.single().extras.getString("android.title"))
    }

    @Test
    fun recoveryBannerTurnsPushesBackOnOrSaysWhyNot() {
        routes["GET /api/auth/me"] = json("""{"email":"pim@school.nl","push_notifications_enabled":false,"push_recovery_needed":true}""")
        routes["POST /api/push/recovery-dismiss"] = json("""{"error":"Probeer het later opnieuw."}""", 500)
        start()
        rule.await("Je meldingen stonden uit na een storing.")
        // While recovery is pending, the first switch is locked.
        switch(0).assertIsNotEnabled()
        rule.onNodeWithContentDescription("Sluiten").performClick()
        server.awaitRequest("POST /api/push/recovery-dismiss")
        rule.await("Probeer het later opnieuw.")
        // The server flag stays set, so the banner and the locked switches stay.
        rule.onAllNodesWithText("Je meldingen stonden uit na een storing.", substring = true).fetchSemanticsNodes().let { assertEquals(1, it.size) }
        switch(0).assertIsNotEnabled()
        // Once the server has turned them back on, the screen shows that without a reload.
        routes["POST /api/push/recovery-dismiss"] = json("{}")
        routes["GET /api/auth/me"] = json("""{"email":"pim@school.nl","push_notifications_enabled":true}""")
        // By now two nodes carry the "Sluiten" description, so the second one is clicked.
        rule.onAllNodesWithContentDescription("Sluiten")[1].performClick()
        rule.await("Meldingen opnieuw aangezet.")
        // The category label returns once the user reply reports pushes on.
        rule.await("AAN · ROOSTER TUSSENUREN CREW")
    }
}
