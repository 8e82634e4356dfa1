/*
 * Two Robolectric suites run the real MainActivity against a mock server. MainActivityTest signs
 * in through the form and expects the Today tab and a LoggedIn session. AuthLinkTest launches the
 * activity with a velvara auth link and checks what the code exchange leads to: a message on the
 * login screen when it fails, or the second-factor step with no stale error afterwards.
 */
package info.velvara.app.ui.navigation

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import info.velvara.app.MainActivity
import info.velvara.app.VelvaraApp
import info.velvara.app.data.auth.SessionState
import info.velvara.app.json
import info.velvara.app.startTestServer
import info.velvara.app.ui.androidComposeRule
import info.velvara.app.ui.emptyComposeRule
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The real activity starts signed out, signs in and shows the Today tab. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * This rule launches MainActivity itself, so the test begins on the signed-out screen.
     */
    @get:Rule val rule = androidComposeRule<MainActivity>()
    private val routes = ConcurrentHashMap<String, MockResponse>()
    private val server = startTestServer(routes)

    @After fun stop() = server.shutdown()

    @Test
    fun signInReachesTheTodayTab() {
        routes["POST /api/auth/signin"] = json("{}")
        routes["GET /api/auth/me"] = json("""{"email":"pim@school.nl","naam":"Pim"}""")
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Welkom terug").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("pim@school.nl")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("geheim123")
        rule.onNodeWithText("Inloggen").performClick()
        // Vandaag is the label of the Today tab, so finding it means navigation passed the login
        // screen.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Vandaag").fetchSemanticsNodes().isNotEmpty() }
        val container = (rule.activity.application as VelvaraApp).container
        assertTrue(container.sessionState.value is SessionState.LoggedIn)
    }
}

/** The auth link from the browser login is exchanged; a failure shows once on Login. */
@RunWith(RobolectricTestRunner::class)
class AuthLinkTest {
    /**
     * Has no activity of its own; each test launches MainActivity with the link intent.
     */
    @get:Rule val rule = emptyComposeRule()
    private val seen = CopyOnWriteArrayList<String>()
    private val routes = ConcurrentHashMap<String, MockResponse>()
    private val server = startTestServer(routes, seen)

    @After fun stop() = server.shutdown()

    /** The link the browser login hands back to the app. */
    private fun link() = Intent(Intent.ACTION_VIEW, Uri.parse("velvara://auth?code=abc"))
        .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)

    @Test
    fun unavailableBrowserLoginIsExplainedOnTheLoginScreen() {
        // The scenario is closed when the block ends, before the recorded requests are checked.
        ActivityScenario.launch<MainActivity>(link()).use {
            rule.waitUntil(15_000) {
                rule.onAllNodesWithText("Browser-login is nog niet beschikbaar; gebruik je wachtwoord.")
                    .fetchSemanticsNodes().isNotEmpty()
            }
        }
        // The code from the link's query must have been posted to the exchange endpoint.
        assertTrue(seen.any { it == """POST /api/auth/mobile/exchange {"code":"abc"}""" })
    }

    @Test
    fun anAccountWithASecondFactorGetsItsStepAndNoErrorAfterwards() {
        // The exchange succeeds and sets a session cookie. The profile then answers 403 with
        // mfa_required, which leads to the second-factor step.
        routes["POST /api/auth/mobile/exchange"] = json("{}").addHeader("Set-Cookie", "sid=s1; Path=/")
        routes["GET /api/auth/me"] = json("""{"error":"Tweestapsverificatie is nodig.","mfa_required":true}""", 403)
        ActivityScenario.launch<MainActivity>(link()).use {
            rule.waitUntil(15_000) { rule.onAllNodesWithText("Tweestapsverificatie").fetchSemanticsNodes().isNotEmpty() }
            // Back to the login screen. A 403 still on its way (the step's own profile fetch) brings the step
            // back, so back is pressed again while the step shows, as a user would.
            rule.waitUntil(15_000) {
                // runCatching because Terug is missing while login shows. The loop keeps pressing
                // until the login screen stays up.
                runCatching { rule.onNodeWithContentDescription("Terug").performClick() }
                rule.onAllNodesWithText("Welkom terug").fetchSemanticsNodes().isNotEmpty()
            }
            // The 403 message must not carry over to the login screen as an error.
            rule.onNodeWithText("Tweestapsverificatie is nodig.").assertDoesNotExist()
        }
    }
}
