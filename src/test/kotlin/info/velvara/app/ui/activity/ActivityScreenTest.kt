package info.velvara.app.ui.activity

import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import info.velvara.app.container
import info.velvara.app.json
import info.velvara.app.startTestServer
import info.velvara.app.ui.navigation.ActivityRoute
import info.velvara.app.ui.theme.VelvaraTheme
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J48: status, open items and the activity log, through ActivityRoute. */
@RunWith(RobolectricTestRunner::class)
class ActivityScreenTest {
    @get:Rule val rule = createComposeRule()
    private lateinit var server: MockWebServer

    @After fun stop() = server.shutdown()

    private fun start(routes: Map<String, MockResponse>) {
        server = startTestServer(routes)
        rule.setContent {
            VelvaraTheme {
                val nav = rememberNavController()
                NavHost(nav, startDestination = "activity") {
                    composable("activity") { ActivityRoute(container, nav).Content(this, it) }
                    composable("roster-connect") { Text("Koppelscherm") }
                }
            }
        }
    }

    private fun ComposeContentTestRule.shows(text: String) =
        waitUntil(5_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun showsStatusAndLogAndAnOpenItemLeadsToItsScreen() {
        start(mapOf(
            "/api/activity/status" to json(
                """{"roster":{"platform_label":"Zermelo","lessons_today":1},"school":{"name":"Het Lyceum","klas":"4B"},
                "open":[{"label":"Koppel je rooster","hint":"Nog geen lessen","action":"roster-connect"}],"open_count":1}""",
            ),
            "/api/activity" to json("""{"events":[{"id":1,"domain":"roster","action":"refresh","status":"failed","summary":"Rooster verversen"}]}"""),
        ))
        rule.shows("Het Lyceum")
        rule.onNodeWithText("1 les", substring = true).assertExists()
        rule.shows("Rooster verversen")
        rule.onNodeWithText("mislukt").assertExists()
        rule.onNodeWithText("Koppel je rooster").performClick()
        rule.shows("Koppelscherm")
    }

    @Test
    fun nothingLoadedShowsTheErrorAndAnEmptyLog() {
        start(emptyMap())
        rule.shows("Je status kon niet worden geladen.")
        rule.onNodeWithText("Nog geen acties").assertExists()
    }
}
