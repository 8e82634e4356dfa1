/*
 * Checks the conversation list screen in four ways: opening a recent conversation, opening a new
 * one by typed address, refreshing when coming back, and the error and empty states together.
 * start hosts the real DmListRoute next to a standIns destination for dm/{email}. Each navigation
 * therefore shows up as "Geopend: <route>" text, not as the real chat screen.
 */
package info.velvara.app.ui.chat

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import info.velvara.app.container
import info.velvara.app.json
import info.velvara.app.ui.await
import info.velvara.app.ui.click
import info.velvara.app.ui.composeRule
import info.velvara.app.ui.crewRoutes
import info.velvara.app.ui.navigation.DmListRoute
import info.velvara.app.ui.signedIn
import info.velvara.app.ui.standIns
import androidx.navigation.compose.NavHost
import androidx.test.espresso.Espresso
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import info.velvara.app.ui.theme.VelvaraTheme
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The conversation list, opened as the app's "dms" route. */
@RunWith(RobolectricTestRunner::class)
class DmListScreenTest {
    @get:Rule val rule = composeRule()
    private val routes = crewRoutes()
    private lateinit var server: MockWebServer

    @After fun stop() = server.shutdown()

    private fun start() {
        // The returned server is kept so @After can shut it down.
        server = signedIn(routes)
        rule.setContent {
            VelvaraTheme {
                val nav = rememberNavController()
                NavHost(nav, "dms") {
                    composable("dms") { DmListRoute(container, nav)(this, it) }
                    standIns("dm/{email}")
                }
            }
        }
    }

    @Test
    fun opensARecentConversationOrANewOneByAddress() {
        start()
        rule.await("Tot zo")
        rule.click("Sam")
        rule.await("Geopend: dm/sam@school.nl")
        Espresso.pressBack()
        // With the address field still empty, the open button is disabled.
        rule.onNodeWithText("Open gesprek").assertIsNotEnabled()
        // The address is typed with spaces around it. The route that is opened carries it trimmed.
        rule.onNode(hasSetTextAction()).performTextInput(" bob@school.nl ")
        rule.click("Open gesprek")
        rule.await("Geopend: dm/bob@school.nl")
        // Back from the new conversation, the list holds it at once.
        routes["GET /api/dm/contacts"] = json("""{"contacts":[{"email":"bob@school.nl","naam":"Bob","lastMessage":"Hoi Bob"}]}""")
        Espresso.pressBack()
        rule.await("Hoi Bob")
    }

    @Test
    fun aFailedLoadIsShownAndNoConversationsSaysSo() {
        // A 503 shows the server's error, and with no contacts loaded the empty-list text appears
        // as well.
        routes["GET /api/dm/contacts"] = json("""{"error":"Berichten zijn even weg."}""", 503)
        start()
        rule.await("Berichten zijn even weg.")
        rule.await("Nog geen gesprekken")
    }
}
