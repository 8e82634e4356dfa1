/*
 * Drives the signed-out screens of VelvaraRoot under Robolectric against a local mock server. Each
 * test fills routes with canned replies keyed by method and path, then renders the root with the
 * app container and taps through the forms. It checks the Dutch messages on screen, the request
 * lines the server recorded in seen, and the container's sessionState. A route can be replaced
 * between two taps of the same button, so one form can first fail and then succeed within a single
 * test.
 */
package info.velvara.app.ui.login

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import info.velvara.app.VelvaraApp
import info.velvara.app.data.auth.SessionState
import info.velvara.app.di.DemoData
import info.velvara.app.json
import info.velvara.app.startTestServer
import info.velvara.app.ui.composeRule
import info.velvara.app.ui.navigation.VelvaraRoot
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The signed-out screens as VelvaraRoot shows them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp") // the whole form fits, so every control can be tapped
class AuthScreensTest {
    @get:Rule val rule = composeRule()
    /**
     * The test writes this map between taps while the mock server reads it from its own threads,
     * so it must be a concurrent map.
     */
    private val routes = ConcurrentHashMap<String, MockResponse>()
    /**
     * Filled with lines such as POST /api/auth/signin followed by the JSON body. The tests match
     * them by prefix, or by the whole line when the exact body matters.
     */
    private val seen = CopyOnWriteArrayList<String>()
    private val server = startTestServer(routes, seen)
    /**
     * A getter, so every read goes through the application object and sees the container that
     * VelvaraRoot was given.
     */
    private val container get() = ApplicationProvider.getApplicationContext<VelvaraApp>().container

    private fun start() = rule.setContent { VelvaraRoot(container) }
    /**
     * Picks the i-th editable field in semantics order. On login 0 is email and 1 is password; on
     * register they are name, email and password; on the code step 0 is the code.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Polls for up to 15 s until at least one node shows the text. It does not check that only one
     * node does.
     */
    private fun await(text: String) = rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    // Sign-in ends with the profile request; reaching the tabs is checked through MainActivity (MainActivityTest).
    private fun signedIn() = info.velvara.app.waitUntil(15_000) { seen.any { it.startsWith("GET /api/auth/me") } }
    /**
     * Waits on the container's session flow rather than on the UI, for outcomes that change no
     * visible text.
     */
    private fun awaitState(check: (SessionState) -> Boolean) = rule.waitUntil(15_000) { check(container.sessionState.value) }

    @After fun stop() = server.shutdown()

    @Test
    fun signInChecksFieldsAndPasswordThenEntersTheApp() {
        // The first password attempt is answered with 401, so the wrong-credentials message can be
        // shown before the success routes are installed.
        routes["POST /api/auth/signin"] = json("""{"error":"Fout"}""", 401)
        start()
        // Tapping with both fields empty must give the fill-in message first.
        click("Inloggen")
        await("Vul je e-mailadres en wachtwoord in.")
        field(0).performTextInput(" pim@school.nl ")
        field(1).performTextInput(" geheim ")
        click("Inloggen")
        await("Onjuiste e-mail of wachtwoord.")
        // After these two swaps the third tap succeeds, and signedIn waits until the profile
        // request that follows sign-in has been seen.
        routes["POST /api/auth/signin"] = json("{}")
        routes["GET /api/auth/me"] = json("""{"email":"pim@school.nl","naam":"Pim"}""")
        click("Inloggen")
        signedIn()
        // Only the email is trimmed.
        assertTrue(seen.last { it.startsWith("POST /api/auth/signin") }.contains("""{"email":"pim@school.nl","password":" geheim "}"""))
    }

    @Test
    fun pausedEmailWarnsAndAProfileFailureAfterSigninIsReported() {
        // With email_paused the banner appears and Registreren is disabled, so field 0 and field 1
        // are still email and password afterwards.
        routes["GET /api/auth/config"] = json("""{"email_paused":true}""")
        routes["POST /api/auth/signin"] = json("{}")
        // Sign-in succeeds but the profile load returns 401. The user must stay on login with a
        // specific message, and the session must remain LoggedOut.
        routes["GET /api/auth/me"] = json("""{"error":"Sessie"}""", 401)
        start()
        await("Registreren en wachtwoord vergeten zijn tijdelijk uit. Je kunt wel inloggen.")
        click("Registreren") // switched off: stays on login
        field(0).performTextInput("pim@school.nl")
        field(1).performTextInput("geheim")
        click("Inloggen")
        await("Inloggen lukte, maar je profiel kon niet worden geladen. Probeer het opnieuw.")
        rule.onNodeWithText("Welkom terug").assertExists()
        assertEquals(SessionState.LoggedOut, container.sessionState.value)
    }

    @Test
    fun registerOffersTheEmailSuggestionAndConfirmsIt() {
        // A 400 reply carrying emailSuggestion leads to the Bedoelde je prompt instead of a plain
        // error.
        routes["POST /api/auth/signup"] = json("""{"error":"Controleer je e-mailadres.","emailSuggestion":"sanne@gmail.com"}""", 400)
        start()
        click("Registreren")
        field(0).performTextInput("Sanne")
        field(1).performTextInput("sanne@gmial.com")
        field(2).performTextInput("welkom123")
        click("Account aanmaken")
        await("Bedoelde je sanne@gmail.com?")
        // Replaced before confirming, so the resend with the suggested address receives the
        // success message.
        routes["POST /api/auth/signup"] = json("""{"message":"Gelukt! Check je mail."}""")
        click("Ja, gebruik dit adres")
        await("Gelukt! Check je mail.")
        rule.onNodeWithText("Check je e-mail").assertExists()
        val body = seen.last { it.startsWith("POST /api/auth/signup") }
        // The body is passed as the assertion message, so a failure shows the JSON that was
        // actually sent. Confirming must swap in the suggestion and add emailConfirmed true.
        assertTrue(body, body.contains(""""email":"sanne@gmail.com","naam":"Sanne","password":"welkom123"""") && body.contains(""""emailConfirmed":true"""))
    }

    @Test
    fun forgotPasswordNeedsAnEmailAndShowsTheNeutralReply() {
        routes["POST /api/auth/forgot-password"] = json("{}")
        start()
        click("Wachtwoord vergeten?")
        // Sending with an empty field must show the validation text.
        click("Stuur resetlink")
        await("Vul je e-mailadres in.")
        field(0).performTextInput(" pim@school.nl")
        click("Stuur resetlink")
        await("Als dit e-mailadres bekend is, ontvang je een bericht.")
        // A whole-line match: the leading space is trimmed and the body holds nothing but the
        // email.
        assertTrue(seen.any { it == """POST /api/auth/forgot-password {"email":"pim@school.nl"}""" })
    }

    @Test
    fun secondFactorFiltersTheCodeReportsPasskeyGapsAndSignsIn() {
        // A 403 reply with mfa_required sends the user to the code step rather than showing the
        // error.
        routes["POST /api/auth/signin"] = json("""{"error":"2FA","mfa_required":true}""", 403)
        // has_passkeys true is what makes the Gebruik passkey button appear on the code step.
        routes["GET /api/auth/me"] = json("""{"email":"pim@school.nl","has_passkeys":true}""")
        start()
        field(0).performTextInput("pim@school.nl")
        field(1).performTextInput("geheim")
        click("Inloggen")
        await("Vul de 6-cijferige code uit je authenticator-app in.")
        click("Verifiëren")
        await("Vul je code in.")
        await("Gebruik passkey")
        click("Gebruik passkey")
        await("Passkey-login is nog niet beschikbaar; gebruik je code.")
        // Non-digits are dropped and the code is capped at six digits: 12a34-5678 keeps 12345678,
        // and its first six digits give 123456.
        field(0).performTextInput("12a34-5678")
        rule.onNodeWithText("123456").assertExists()
        // Back cancels the step; the next sign-in's step starts empty.
        Espresso.pressBack()
        await("Welkom terug")
        field(0).performTextInput("pim@school.nl")
        field(1).performTextInput("geheim")
        click("Inloggen")
        await("Vul de 6-cijferige code uit je authenticator-app in.")
        rule.onNodeWithText("123456").assertDoesNotExist()
        rule.onNodeWithText("Passkey-login is nog niet beschikbaar; gebruik je code.").assertDoesNotExist()
        field(0).performTextInput("123456")
        // Installed just before the tap, so only this verify call gets a success reply.
        routes["POST /api/2fa/totp/verify-login"] = json("{}")
        click("Verifiëren")
        // The verify body carries only the filtered code.
        rule.waitUntil(15_000) { seen.any { it == """POST /api/2fa/totp/verify-login {"code":"123456"}""" } }
    }

    @Test
    fun demoStartsALocalSessionWithoutTheNetwork() {
        // No routes are set, so any network use by demo mode would show up in seen.
        start()
        click("Demo bekijken")
        awaitState { it is SessionState.LoggedIn }
        assertEquals(DemoData.user().email, (container.sessionState.value as SessionState.LoggedIn).user.email)
        // Lets pending composition finish, so any request it starts is recorded before the check
        // that none were made.
        rule.waitForIdle()
        assertTrue(seen.toString(), seen.none { it.startsWith("GET /api/auth/me") || it.contains("/api/roster") })
    }
}
