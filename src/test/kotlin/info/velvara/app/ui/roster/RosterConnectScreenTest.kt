package info.velvara.app.ui.roster

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import info.velvara.app.container
import info.velvara.app.json
import info.velvara.app.startTestServer
import info.velvara.app.ui.navigation.RosterConnectDestination
import info.velvara.app.ui.theme.VelvaraTheme
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J72 (connect by iCal link), J73 (refresh), J74 (disconnect), J75 (import a saved page), through RosterConnectDestination. */
@RunWith(RobolectricTestRunner::class)
class RosterConnectScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var server: MockWebServer
    private val linked = json("""{"roster_platform":"zermelo","zermelo_linked":true,"zermelo_ical_url":"https://school.zportal.nl/api/ical?token=secret1234"}""")
    private val routes = mutableMapOf<String, MockResponse>(
        "/api/roster/state" to json("{}"),
        "/api/roster/zermelo/connect" to json("{}"),
        "/api/roster/refresh" to json("{}"),
        "/api/roster/disconnect" to json("{}"),
        "/api/schedule/upload-html" to json("""{"message":"Rooster geïmporteerd."}"""),
    )

    @After fun stop() = server.shutdown()

    private fun start(platform: String? = null) {
        server = startTestServer(routes)
        rule.setContent {
            VelvaraTheme {
                val nav = rememberNavController()
                NavHost(nav, startDestination = if (platform == null) "roster-connect" else "roster-platform/$platform") {
                    composable("roster-connect") { RosterConnectDestination(container, nav)(this, it) }
                    composable("roster-platform/{platform}") { RosterConnectDestination(container, nav)(this, it) }
                }
            }
        }
    }

    private fun ComposeContentTestRule.shows(text: String) =
        waitUntil(5_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun paths() = List(server.requestCount) { server.takeRequest().path }

    @Test
    fun connectAsksForALinkFirstThenMasksTheSavedOne() {
        start()
        rule.shows("Nog geen rooster gekoppeld")
        rule.onAllNodesWithText("Zermelo").onFirst().performClick()
        rule.shows("Hoe vind ik mijn iCal-link?")
        rule.onNodeWithText("Koppelen").performScrollTo().performClick()
        rule.shows("Plak eerst je iCal-link.")
        routes["/api/roster/state"] = linked
        rule.onNode(hasSetTextAction()).performTextInput(" https://school.zportal.nl/api/ical?token=secret1234 ")
        rule.onNodeWithText("Koppelen").performScrollTo().performClick()
        rule.shows("Rooster gekoppeld.")
        rule.shows("https://school.zportal.nl/••••••••1234")
        assertEquals(true, "/api/roster/zermelo/connect" in paths())
    }

    @Test
    fun linkedRosterRefreshesAndDisconnectsAfterConfirming() {
        routes["/api/roster/state"] = linked
        start("zermelo")
        rule.shows("Verversen")
        rule.onNodeWithText("Verversen").performClick()
        rule.shows("Rooster vernieuwd.")
        rule.onNodeWithText("Ontkoppelen").performClick()
        rule.shows("Rooster ontkoppelen?")
        routes["/api/roster/state"] = json("{}")
        rule.onAllNodesWithText("Ontkoppelen").onLast().performClick()
        rule.shows("Koppeling verbroken.")
        assertEquals(listOf("/api/roster/refresh", "/api/roster/disconnect"), paths().filter { it != "/api/roster/state" })
    }

    @Test
    fun savedPageIsImportedUnlessItIsTooLarge() {
        start("magister")
        val pick = { file: File ->
            rule.onNodeWithText("HTML-bestand kiezen").performScrollTo().performClick()
            val asked = shadowOf(rule.activity).nextStartedActivityForResult
            shadowOf(rule.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        val big = File.createTempFile("rooster", ".html").apply { writeBytes(ByteArray(10 * 1024 * 1024 + 1)) }
        pick(big)
        rule.shows("Dit bestand is groter dan 10 MB.")
        pick(File.createTempFile("rooster", ".html").apply { writeText("<table><tr><td>wi</td></tr></table>") })
        rule.shows("Rooster geïmporteerd.")
        assertEquals(listOf("/api/schedule/upload-html"), paths().filter { it != "/api/roster/state" })
    }
}
