/*
 * Drives the settings screen against a mock server fed from a mutable routes map, with the About
 * screen as a second NavHost destination. The tests check stored preferences, started intents,
 * account-deletion requests and logout. start seeds the cached user before composing, so the
 * screen has an email even when no user reply supplies one. Intents the screen fires are read from
 * the Robolectric shadow application in the order they were started. Each test must call start,
 * because the @After shutdown needs server to be set.
 */
package info.velvara.app.ui.settings

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import info.velvara.app.container
import info.velvara.app.data.api.dto.UserDto
import info.velvara.app.data.auth.SessionState
import info.velvara.app.domain.model.PaletteName
import info.velvara.app.domain.model.ThemeMode
import info.velvara.app.json
import info.velvara.app.startTestServer
import info.velvara.app.ui.await
import info.velvara.app.ui.awaitRequest
import info.velvara.app.ui.click
import info.velvara.app.ui.composeRule
import info.velvara.app.ui.navigation.AboutRoute
import info.velvara.app.ui.navigation.SettingsRoute
import info.velvara.app.ui.theme.VelvaraTheme
import info.velvara.app.waitUntil
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The settings screen through its route. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class SettingsScreenTest {
    @get:Rule val rule = composeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val routes = mutableMapOf(
        "GET /api/auth/me" to json("""{"email":"pim@school.nl","naam":"Pim","klas":"4V2","push_notifications_enabled":true}"""),
    )
    private lateinit var server: MockWebServer

    @After fun stop() = server.shutdown()

    private fun start(email: String? = "pim@school.nl") {
        server = startTestServer(routes)
        // Seeding the cache before setContent lets the first composition show the email;
        // accountDeletionNeedsAnEmail passes null here.
        container.auth.updateCached(UserDto(email = email, naam = "Pim"))
        rule.setContent {
            VelvaraTheme {
                val nav = rememberNavController()
                NavHost(nav, "settings") {
                    composable("settings") { SettingsRoute(container, nav).Content(this, it) }
                    // Registered so that "Over Velvara" can navigate inside this test's NavHost.
                    composable("about") { AboutRoute(nav, container)(this, it) }
                }
            }
        }
        // Waits for the title so each test begins on a composed screen.
        rule.await("Instellingen")
    }

    private fun nextStarted(): Intent {
        // peek leaves the intent queued, while the read below removes it, so consecutive calls
        // return consecutive intents.
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun themeAndAccentColourAreStored() {
        start()
        rule.click("Donker")
        rule.onNodeWithContentDescription("Accentkleur Blauw").performClick()
        // On each poll, reads the first value of the stored preferences flow until both the DARK
        // mode and the BLAUW palette have been saved.
        waitUntil { runBlocking { container.settings.preferences.first() }.let { it.themeMode == ThemeMode.DARK && it.palette == PaletteName.BLAUW } }
        rule.await("Blauw")
    }

    @Test
    fun helpShareLegalAndAbout() {
        start()
        for (title in listOf("Auto", "Licht", "Donker", "Accentkleur", "Bug melden", "App-updates", "Privacy", "Voorwaarden",
            "Hulp en feedback", "Vertel het klasgenoten", "Over Velvara", "Account verwijderen", "Uitloggen")) {
            // Each entry must show exactly once; the failure message names the title that broke
            // the rule.
            assertEquals("$title once", 1, rule.onAllNodesWithText(title).fetchSemanticsNodes().size)
        }
        rule.click("Hulp en feedback")
        // Help opens a mailto intent to the support address.
        assertEquals("mailto:support@schedule.example", nextStarted().data.toString())
        rule.click("Vertel het klasgenoten")
        // Sharing goes through a chooser rather than a direct send.
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().action)
        rule.click("Voorwaarden")
        assertEquals("/voorwaarden", nextStarted().data?.path)
        rule.click("Over Velvara")
        // Reaching these texts proves the click navigated to the About destination.
        rule.await("Versie 2.0.0-beta13 (14)")
        rule.await("Hulp en veelgestelde vragen")
        rule.click("Hulp en veelgestelde vragen")
        assertEquals("/help", nextStarted().data?.path)
    }

    @Test
    fun accountDeletionSendsTheMailOrSaysWhyNot() {
        routes["POST /api/account/delete"] = json("""{"error":"Probeer het later opnieuw."}""", 500)
        start()
        rule.click("Account verwijderen")
        rule.await("We sturen een bevestigingsmail naar pim@school.nl.")
        rule.click("Bevestigingsmail sturen")
        // The confirm field repeats the cached user's email.
        assertEquals("""{"confirm":"pim@school.nl"}""", server.awaitRequest("POST /api/account/delete").body.readUtf8())
        // The 500 reply makes the dialog show its failure state. The routes entry is replaced
        // below so the retry succeeds.
        rule.await("Niet verstuurd")
        rule.click("Sluiten")
        routes["POST /api/account/delete"] = json("""{"message":"Check je inbox."}""")
        rule.click("Account verwijderen")
        rule.click("Bevestigingsmail sturen")
        rule.await("Check je e-mail")
        // The reply's message text is shown in the success state.
        rule.await("Check je inbox.")
    }

    @Test
    fun accountDeletionNeedsAnEmail() {
        // With the user route removed, no reply can supply an email, so the null passed to start
        // stays.
        routes.remove("GET /api/auth/me")
        start(email = null)
        rule.click("Account verwijderen")
        rule.onNodeWithText("Bevestigingsmail sturen").assertIsNotEnabled()
    }

    @Test
    fun logoutAsksFirstThenEndsTheSession() {
        // An empty MockResponse is all the logout call needs.
        routes["GET /auth/logout"] = MockResponse()
        start()
        rule.click("Uitloggen")
        rule.await("Uitloggen?")
        // The label shows both on the settings row and in the dialog; onLast picks the last match,
        // which the test relies on being the dialog's button.
        rule.onAllNodesWithText("Uitloggen").onLast().performClick()
        server.awaitRequest("GET /auth/logout")
        // Logout must both call the server and move the session state to LoggedOut.
        waitUntil { container.sessionState.value is SessionState.LoggedOut }
    }
}
