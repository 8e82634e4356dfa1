/*
 * Tests ProfileRoute inside AnsweringPickers, which hands picked to the screen's picker, with a
 * blank settings destination beside it. Each test sets routes, then start() runs the server, seeds
 * the cached user and waits for the server's class 4V2. The tests then scroll to controls, edit
 * labelled fields and read request bodies through sent. The checks cover field limits, the photo
 * upload, cycling-minute validation, the departure test, school verification and logout.
 */
package info.velvara.app.ui.profile

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import info.velvara.app.container
import info.velvara.app.data.api.dto.UserDto
import info.velvara.app.data.auth.SessionState
import info.velvara.app.json
import info.velvara.app.startTestServer
import info.velvara.app.ui.AnsweringPickers
import info.velvara.app.ui.await
import info.velvara.app.ui.awaitRequest
import info.velvara.app.ui.click
import info.velvara.app.ui.composeRule
import info.velvara.app.ui.navigation.ProfileRoute
import info.velvara.app.ui.theme.VelvaraTheme
import info.velvara.app.waitUntil
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The profile screen through its route. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileScreenTest {
    @get:Rule val rule = composeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val routes = mutableMapOf(
        "GET /api/auth/me" to json("""{"email":"pim@school.nl","naam":"Pim","klas":"4V2","richting":"fiets","fiets_minuten":15,"favorite_activities":"[\"lezen\", \"koken\"]"}"""),
        "GET /api/school/status" to json("""{"school_verified":false}"""),
    )
    private lateinit var server: MockWebServer
    /**
     * The Uri the picker returns, or null when no photo was prepared.
     */
    private var picked: Uri? = null

    @After fun stop() = server.shutdown()

    private fun start() {
        server = startTestServer(routes)
        // Seeded before rendering so the screen has a user at once; start() then waits for the
        // server's fuller profile.
        container.auth.updateCached(UserDto(email = "pim@school.nl", naam = "Pim"))
        rule.setContent {
            AnsweringPickers({ picked }) {
                VelvaraTheme {
                    val nav = rememberNavController()
                    NavHost(nav, "profile") {
                        composable("profile") { ProfileRoute(container, nav).Content(this, it) }
                        composable("settings") {}
                    }
                }
            }
        }
        // 4V2 comes only from the server reply, so the profile load has finished.
        rule.await("4V2")
    }

    /**
     * Scrolls the screen's one scrollable container until the node with that text is laid out, so
     * it can be tapped.
     */
    private fun show(text: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))
    /**
     * Finds an editable field by the label text it shows.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))
    private fun sent(call: String) = server.awaitRequest(call).body.readUtf8()

    @Test
    fun savesTheProfileWithinItsLimits() {
        routes["POST /api/profile/update"] = json("{}")
        routes["POST /api/set-richting"] = json("{}")
        start()
        // Klas is cut from 25 to 20 characters and the bio from 250 to 200, as the body check
        // below expects.
        field("Klas").performTextReplacement("K".repeat(25))
        field("Reisrichting").performTextReplacement("lopen")
        field("Bio (max 200 tekens)").performTextReplacement("b".repeat(250))
        show("Gamen")
        // A chip is added in lowercase after the existing activities, and a custom entry is kept
        // as typed.
        rule.click("Gamen")
        field("Eigen bezigheid").performTextReplacement("Skeeleren")
        rule.click("Toevoegen")
        show("Profiel opslaan")
        rule.click("Profiel opslaan")
        rule.await("Profiel bijgewerkt.")
        val body = sent("POST /api/profile/update")
        assertTrue(body, body.contains("\"klas\":\"${"K".repeat(20)}\"") && body.contains("\"bio\":\"${"b".repeat(200)}\""))
        assertTrue(body, body.contains("\"favorite_activities\":[\"lezen\",\"koken\",\"gamen\",\"Skeeleren\"]"))
        // The travel direction is saved by its own request.
        assertEquals("""{"richting":"lopen"}""", sent("POST /api/set-richting"))
    }

    @Test
    fun changesThePhoto() {
        routes["POST /api/profile/avatar"] = json("""{"message":"Avatar bijgewerkt."}""")
        // Writes a 900 by 600 PNG to the cache dir for the picker to return.
        picked = Uri.fromFile(File(app.cacheDir, "face.png").apply {
            outputStream().use { Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        })
        start()
        rule.click("Profielfoto wijzigen")
        rule.await("Avatar bijgewerkt.")
        // The photo is sent as JSON in an avatarBase64 field.
        assertTrue(sent("POST /api/profile/avatar").startsWith("""{"avatarBase64":"/9j/"""))
    }

    @Test
    fun cyclingTimeIsZeroOrFiveToSixty() {
        routes["POST /api/settings/fiets-minuten"] = json("""{"fiets_minuten":20}""")
        start()
        val minutes = field("Fietstijd naar school (minuten)")
        // 3 is below the 5-minute minimum and the empty input is not a number, and each gets its
        // own notice.
        for ((typed, notice) in listOf("3" to "Kies 0 (uit) of 5–60 minuten.", "" to "Vul een geldig aantal minuten in (0 = uit).")) {
            minutes.performTextReplacement(typed)
            rule.click("Fietstijd opslaan")
            rule.await(notice)
        }
        // Non-digits are dropped, so 2x0 is sent as 20.
        minutes.performTextReplacement("2x0")
        rule.click("Fietstijd opslaan")
        assertEquals("""{"minutes":20}""", sent("POST /api/settings/fiets-minuten"))
        rule.await("Fietstijd opgeslagen.")
        // The cached user takes fiets_minuten from the server's reply.
        assertEquals(20, container.auth.cachedUser()?.fietsMinuten)
    }

    @Test
    fun departureTestShowsTheServerAnswerOrItsError() {
        routes["POST /api/samen-fietsen/test-departure"] =
            json("""{"start":"08:30","departure":"08:10","travelMinutes":15,"simulated":true}""")
        start()
        rule.click("Test: vertrektijd-herinnering")
        rule.await("Eerste les 08:30 · vertrek 08:10 · 15 min fietsen (gesimuleerd, geen les vandaag)")
        routes["POST /api/samen-fietsen/test-departure"] = json("""{"error":"Geen rooster gevonden."}""", 400)
        rule.click("Test: vertrektijd-herinnering")
        rule.await("Geen rooster gevonden.")
    }

    @Test
    fun unverifiedSchoolOpensTheDashboard() {
        start()
        show("School verifiëren")
        rule.click("School verifiëren")
        // The browser start is recorded asynchronously, so the test polls before reading the
        // intent's path.
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("/dashboard", shadowOf(app).nextStartedActivity.data?.path)
    }

    @Test
    fun logoutAsksFirstThenEndsTheSession() {
        // An empty response gives a 200, which is enough for logout to go ahead.
        routes["GET /auth/logout"] = MockResponse()
        start()
        show("Uitloggen")
        rule.click("Uitloggen")
        rule.await("Uitloggen?")
        // The last Uitloggen node is the dialog's confirm button; the first is the button on the
        // screen.
        rule.onAllNodesWithText("Uitloggen").onLast().performClick()
        server.awaitRequest("GET /auth/logout")
        waitUntil { container.sessionState.value is SessionState.LoggedOut }
        // No Annuleren node is left once the session ends, so the confirm dialog has closed.
        rule.onAllNodesWithText("Annuleren").assertCountEquals(0)
    }
}
