/*
 * Renders ActivityRoute inside a NavHost against a MockWebServer and checks what it builds from
 * GET /api/activity/status and GET /api/activity: the status lines, the open items and the event
 * log. The roster-connect destination shows only a fixed text, so the test can tell that clicking
 * an open item navigated there. Going back with a changed status reply then shows that the screen
 * asks for the status again.
 */
package info.velvara.app.ui.activity

import androidx.compose.material3.Text
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.espresso.Espresso
import info.velvara.app.container
import info.velvara.app.json
import info.velvara.app.startTestServer
import info.velvara.app.ui.composeRule
import info.velvara.app.ui.navigation.ActivityRoute
import info.velvara.app.ui.theme.VelvaraTheme
import info.velvara.app.ui.await
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Status, open items and the activity log, through ActivityRoute. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class ActivityScreenTest {
    /**
     * composeRule resumes the screen's coroutines on the main thread, so its state writes do not
     * race the composition.
     */
    @get:Rule val rule = composeRule()
    /**
     * Each test fills this map before calling start, so the screen's first requests find their
     * answers.
     */
    private val routes = mutableMapOf<String, MockResponse>()
    private lateinit var server: MockWebServer

    @After fun stop() = server.shutdown()

    private fun start() {
        server = startTestServer(routes)
        rule.setContent {
            VelvaraTheme {
                val nav = rememberNavController()
                NavHost(nav, "activity") {
                    // Content receives the composable's animated scope and its back stack entry,
                    // as the navigation library hands them over.
                    composable("activity") { ActivityRoute(container, nav).Content(this, it) }
                    composable("roster-connect") { Text("ROOSTER KOPPELEN") }
                }
            }
        }
    }


    @Test
    fun showsStatusAndEventsAndAnOpenItemLeadsToItsScreen() {
        // The single open item's action names the roster-connect destination declared in start.
        routes["GET /api/activity/status"] = json(
            """{"roster":{"platform":"none","platform_label":"Niet gekoppeld","lessons_today":1},
               "school":{"verified":true,"name":"Het Lyceum","klas":"4B"},"crew":{"id":"C1","name":"Bikers","members":3},
               "open":[{"kind":"roster","label":"Koppel je rooster","hint":"Zonder rooster werkt de wekker niet.","action":"roster-connect"}],"open_count":1}""",
        )
        // The failed event should show the label mislukt next to its summary.
        routes["GET /api/activity"] = json(
            """{"events":[{"id":2,"domain":"roster","action":"fetch","status":"failed","summary":"Link verlopen","created_at":"2025-01-14T09:00:00Z"},
               {"id":1,"domain":"feitofabel","action":"submit","status":"ok","summary":"Stelling ingediend"}],"count":2}""",
        )
        start()
        // Waiting for the school name makes sure the status has loaded before the exact-text
        // checks run.
        rule.await("Het Lyceum")
        rule.onNodeWithText("Geverifieerd · 4B").assertExists()
        rule.onNodeWithText("1 les").assertExists()
        rule.onNodeWithText("Bikers · 3 leden").assertExists()
        rule.onNodeWithText("1 open").assertExists()
        rule.onNodeWithText("Link verlopen").assertExists()
        rule.onNodeWithText("mislukt").assertExists()
        rule.onNodeWithText("Stelling ingediend").assertExists()
        // Clicking the open item navigates to the route named in its action.
        rule.onNodeWithText("Koppel je rooster").performClick()
        rule.await("ROOSTER KOPPELEN")
        // Back once the item is fixed, the count is gone at once.
        routes["GET /api/activity/status"] = json("""{"roster":{"platform":"zermelo","lessons_today":1},"open":[],"open_count":0}""")
        // Back returns to the activity screen, which then shows the empty open list from the
        // replaced status answer.
        Espresso.pressBack()
        rule.await("Geen openstaande punten.")
    }

    @Test
    fun nothingLoadedShowsTheErrorAndNoEvents() {
        // A 503 carrying an error field. No route is set for the activity log, so the screen shows
        // the message, shows the empty log text, and shows no open-items text.
        routes["GET /api/activity/status"] = json("""{"error":"Even geen verbinding met de school."}""", 503)
        start()
        rule.await("Even geen verbinding met de school.")
        rule.onNodeWithText("Nog geen acties").assertExists()
        rule.onNodeWithText("Geen openstaande punten.").assertDoesNotExist()
    }
}
