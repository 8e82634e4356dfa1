/*
 * Exercises the homework screen through HomeworkRoute, which is reached by navigating from a plain
 * "start" destination so the back arrow has somewhere to return. Tests change the mutable routes
 * map to alter what the server answers between actions. sent skips every GET and returns the next
 * write request with its body. Ticking done and class sharing are each checked two ways: rolled
 * back when the server refuses, kept when it accepts.
 */
package info.velvara.app.ui.homework

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.hasText
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import info.velvara.app.container
import info.velvara.app.domain.AlarmPlanner
import info.velvara.app.json
import info.velvara.app.startTestServer
import info.velvara.app.ui.androidComposeRule
import info.velvara.app.ui.navigation.HomeworkRoute
import java.time.LocalDate
import java.util.concurrent.TimeUnit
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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class HomeworkScreenTest {
    @get:Rule val compose = androidComposeRule<ComponentActivity>()

    /**
     * Today in AlarmPlanner's zone is written into both the fixture and the expected confirm body,
     * so the two dates agree.
     */
    private val today = LocalDate.now(AlarmPlanner.zone)
    /**
     * Start "8:30" and end "9:20:00" are shown as "08:30–09:20", type "so" as "SO", and
     * sharedCount 2 as "2 van je klas".
     */
    private val list = """{"items":[{"id":1,"date":"$today","subject":"Wiskunde","type":"so","starts_at":"8:30","ends_at":"9:20:00",
        "room":"101","homework_text":"Maak opgave 4.","has_homework":true,"bring_items":[{"name":"Rekenmachine","status":"suggested"}]}],
        "coveredTo":"$today","sharedCount":2,"classSharing":{"available":true,"enabled":false}}"""
    private val routes = mutableMapOf<String, MockResponse>("GET /api/homework" to json(list))
    private lateinit var server: MockWebServer

    @After fun stop() = server.shutdown()

    private fun show(first: String = "Maak opgave 4.") {
        server = startTestServer(routes)
        compose.setContent {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "start") {
                composable("start") { Text("Start") }
                composable("homework") { HomeworkRoute(container, nav).Content(this, it) }
            }
            // Navigating after the first composition leaves "start" on the back stack, so the back
            // arrow returns to it.
            LaunchedEffect(Unit) { nav.navigate("homework") }
        }
        waitFor(first)
    }

    private val checkbox = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox)
    private val switch = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)

    /**
     * Waits up to 10 s for any node holding the text. Several matches are fine, unlike with
     * onNodeWithText.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** The next request other than the homework list, as "METHOD path body". */
    private fun sent(): String {
        // Each take waits up to 5 s, and the !! fails the test when nothing more arrives. GETs,
        // list reloads included, are discarded.
        while (true) {
            val r = server.takeRequest(5, TimeUnit.SECONDS)!!
            if (r.method != "GET") return "${r.method} ${r.path} ${r.body.readUtf8()}"
        }
    }

    @Test
    fun homeworkShowsPerDayAndAFailedRefreshKeepsTheList() {
        show()
        compose.onNodeWithText("SO").assertExists()
        compose.onNodeWithText("08:30–09:20 · lokaal 101").assertExists()
        compose.onNodeWithText("2 van je klas").assertExists()
        routes["GET /api/homework"] = json("""{"error":"Huiswerk is even niet bereikbaar."}""", 500)
        // A downward swipe from near the top is the pull to refresh. The server now answers 500.
        compose.onRoot().performTouchInput { swipeDown(startY = top + 10f, endY = bottom, durationMillis = 600) }
        waitFor("Huiswerk is even niet bereikbaar.")
        // A failed refresh shows its error but keeps the items already loaded.
        compose.onNodeWithText("Maak opgave 4.").assertExists()
        compose.onNodeWithContentDescription("Terug").performClick()
        waitFor("Start")
    }

    @Test
    fun aFirstLoadErrorFillsTheScreen() {
        routes["GET /api/homework"] = json("""{"error":"Huiswerk is even niet bereikbaar."}""", 500)
        // The very first load fails, so the error appears together with the empty-state texts
        // rather than a list.
        show("Huiswerk is even niet bereikbaar.")
        compose.onNodeWithText("Nog geen huiswerk").assertExists()
        compose.onNodeWithText("Importeer eerst je afsprakenlijst. Het rooster hoeft niet.").assertExists()
    }

    @Test
    fun tickingDoneIsRolledBackWhenTheServerRefuses() {
        show()
        // The PATCH answers 404, so the optimistic tick is rolled back and the checkbox ends up
        // off.
        routes["PATCH /api/homework/1"] = json("""{"error":"Dit huiswerk bestaat niet."}""", 404)
        compose.onNode(checkbox).performClick()
        waitFor("Dit huiswerk bestaat niet.")
        compose.onNode(checkbox).assertIsOff()
        // Even though the tick was rolled back, the request shows that done true was sent.
        assertEquals("PATCH /api/homework/1 {\"done\":true}", sent())
        routes["PATCH /api/homework/1"] = json("""{"id":1,"done":true}""")
        compose.onNode(checkbox).performClick()
        waitFor("Afgevinkt")
        compose.onNode(checkbox).assertIsOn()
    }

    @Test
    fun confirmingAnItemToBringPutsItInTheBag() {
        show()
        routes["POST /api/homework/confirm"] = json("""{"message":"Meeneemlijst bijgewerkt."}""")
        // Clicking a suggested item confirms it, posting today's date and the item with status
        // confirmed.
        compose.onNodeWithText("Rekenmachine").performClick()
        waitFor("in je tas")
        assertEquals("""POST /api/homework/confirm {"date":"$today","items":[{"name":"Rekenmachine","status":"confirmed"}]}""", sent())
    }

    @Test
    fun sharingWithTheClassSwitchesOnOrSnapsBack() {
        show()
        // A refused share puts the switch back off and shows the server's reason.
        routes["POST /api/settings/homework-share"] = json("""{"error":"Delen kan pas als je school en klas kloppen."}""", 400)
        compose.onNode(switch).performClick()
        waitFor("Delen kan pas als je school en klas kloppen.")
        compose.onNode(switch).assertIsOff()
        routes["POST /api/settings/homework-share"] = json("""{"enabled":true}""")
        compose.onNode(switch).performClick()
        waitFor("Je deelt je huiswerk met je klas.")
        compose.onNode(switch).assertIsOn()
    }

    @Test
    fun importingTheAppointmentListUploadsThePdf() {
        val pdf = Uri.parse("content://docs/afsprakenlijst.pdf")
        // Robolectric's content resolver shadow serves these PDF header bytes for the Uri the
        // picker will return.
        shadowOf(compose.activity.contentResolver).registerInputStream(pdf, "%PDF-1.4".byteInputStream())
        routes["POST /api/homework/upload"] = json("""{"message":"12 afspraken geïmporteerd."}""")
        show()
        compose.onNodeWithText("Afsprakenlijst importeren").performClick()
        // The import button starts an ACTION_OPEN_DOCUMENT picker. The shadow then returns the PDF
        // Uri as its result, standing in for a real choice.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(pdf))
        waitFor("12 afspraken geïmporteerd.")
        val upload = sent()
        // The upload must be a multipart part named pdfFile that carries the PDF bytes.
        assertTrue(upload, upload.startsWith("POST /api/homework/upload") && upload.contains("%PDF-1.4") && upload.contains("name=\"pdfFile\""))
    }
}
