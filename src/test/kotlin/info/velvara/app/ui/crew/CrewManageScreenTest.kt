/*
 * Tests crew management in two ways: through the manage, create and invite-link join destinations
 * in a NavHost, and through CrewViewModel directly. Routes start from crewRoutes, and tests add
 * POST answers as needed. sent then reads the body of the matching request from the server, so
 * each test checks both the notice shown and the JSON that was posted. start's code only matters
 * for the join route, where it becomes the navArgument default because no concrete path is
 * navigated to.
 */
package info.velvara.app.ui.crew

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.navigation.NamedNavArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import info.velvara.app.container
import info.velvara.app.json
import info.velvara.app.ui.await
import info.velvara.app.ui.awaitRequest
import info.velvara.app.ui.click
import info.velvara.app.ui.composeRule
import info.velvara.app.ui.crewRoutes
import info.velvara.app.ui.requests
import info.velvara.app.ui.navigation.CrewCreateDestination
import info.velvara.app.ui.navigation.CrewJoinCodeDestination
import info.velvara.app.ui.navigation.CrewManageDestination
import info.velvara.app.ui.signedIn
import info.velvara.app.ui.theme.VelvaraTheme
import info.velvara.app.waitUntil
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Crews screen through its navigation destinations. */
@RunWith(RobolectricTestRunner::class)
class CrewManageScreenTest {
    @get:Rule val rule = composeRule()
    /**
     * Switching is answered with an empty object, so the "Crew gewisseld." notice comes from the
     * screen, not from the server.
     */
    private val routes = crewRoutes().apply { this["POST /api/crew/switch"] = json("{}") }
    private lateinit var server: MockWebServer

    @After fun stop() = server.shutdown()

    /** Opens [route] ("crew/manage", "crew/create" or "crew/join/{code}" with [code]) as the app does. */
    private fun start(route: String = "crew/manage", code: String = "") {
        server = signedIn(routes)
        // The code argument is built even when another route is started. Only the join destination
        // reads it.
        val args: List<NamedNavArgument> = listOf(navArgument("code") { defaultValue = code })
        rule.setContent {
            VelvaraTheme {
                val nav = rememberNavController()
                NavHost(nav, route) {
                    composable("crew/manage") { CrewManageDestination(container, nav)(this, it) }
                    composable("crew/create") { CrewCreateDestination(container, nav)(this, it) }
                    composable("crew/join/{code}", args) { CrewJoinCodeDestination(container, nav)(this, it) }
                }
            }
        }
    }

    /**
     * Text fields are matched by their label, since the screens show several editable fields at
     * once.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))
    /**
     * Body of the request the server received for "METHOD /path", read as UTF-8.
     */
    private fun sent(call: String) = server.awaitRequest(call).body.readUtf8()

    @Test
    fun showsTheActiveCrewAndSwitchesFromTheList() {
        start()
        rule.await("2/12 leden")
        rule.onNodeWithText("Uw rol: eigenaar").assertExists()
        rule.await("5 leden")
        // The switch posts C2, the listed crew other than the active C1 seen in the rename and
        // leave bodies.
        rule.click("Wisselen")
        rule.await("Crew gewisseld.")
        assertEquals("""{"crewId":"C2"}""", sent("POST /api/crew/switch"))
    }

    @Test
    fun createChecksTheLengthThenCreates() {
        routes["POST /api/crew/create"] = json("{}")
        start("crew/create")
        rule.await("Crewnaam")
        // "  Ab " trims to 2 characters, one under the 3–40 limit, so no request is sent.
        field("Crewnaam").performTextInput("  Ab ")
        // Index 1 is the form's submit button. Index 0 is the button that opens the form, which
        // carries the same text.
        rule.onAllNodesWithText("Crew maken")[1].performClick()
        rule.await("Een crewnaam heeft 3–40 tekens.")
        rule.await("Crew maken")
        rule.onAllNodesWithText("Crew maken")[0].performClick() // the form closed; open it again
        rule.await("Crewnaam")
        field("Crewnaam").performTextReplacement(" Fietsclub ")
        rule.onAllNodesWithText("Crew maken")[1].performSemanticsAction(SemanticsActions.OnClick)
        rule.await("Crew aangemaakt.")
        // The name is sent trimmed, with the spaces of " Fietsclub " gone.
        assertEquals("""{"crewNaam":"Fietsclub"}""", sent("POST /api/crew/create"))
    }

    @Test
    fun inviteLinkCodeJoinsWithLettersAndDigitsOnly() {
        routes["POST /api/crew/join"] = json("""{"joinedCrew":"AB12"}""")
        // "ab-12!" keeps only letters and digits, giving "ab12". Case is left as typed, and the
        // server's "AB12" answer does not change what was sent.
        start("crew/join/{code}", code = "ab-12!")
        rule.await("Dien aanvraag in")
        rule.click("Dien aanvraag in")
        rule.await("Crew betreden.")
        assertEquals("""{"crewId":"ab12"}""", sent("POST /api/crew/join"))
    }

    @Test
    fun renameChecksTheNameAndLeaveConfirms() {
        routes["POST /api/crew/rename"] = json("{}")
        routes["POST /api/crew/leave"] = json("{}")
        start()
        rule.await("Hernoem crew")
        rule.click("Hernoem crew")
        // "Ab" is 2 characters, under the limit, so the rename dialog closes with only the length
        // notice.
        field("Nieuwe naam").performTextReplacement("Ab")
        rule.click("Opslaan")
        rule.await("Een crewnaam heeft 3–40 tekens.")
        rule.click("Hernoem crew")
        field("Nieuwe naam").performTextReplacement("Fietsers")
        rule.click("Opslaan")
        rule.await("Crew hernoemd.")
        assertEquals("""{"crewId":"C1","displayName":"Fietsers"}""", sent("POST /api/crew/rename"))
        rule.click("Verlaat crew")
        // Leaving needs a second confirming click before the request is posted.
        rule.click("Verlaten")
        rule.await("Crew verlaten.")
        assertEquals("""{"crewId":"C1"}""", sent("POST /api/crew/leave"))
    }

    @Test
    fun inviteNeedsAnAddressAndClearsTheField() {
        routes["POST /api/crew/invite"] = json("""{"message":"Uitnodiging verstuurd naar sam@school.nl."}""")
        start()
        rule.await("Uitnodigen")
        field("E-mailadres").performTextInput("sam")
        // "sam" alone is not an address, so the button stays disabled. The rest is appended to the
        // same field.
        rule.onNodeWithText("Uitnodigen").assertIsNotEnabled()
        field("E-mailadres").performTextInput("@school.nl")
        rule.click("Uitnodigen")
        rule.await("Uitnodiging verstuurd naar sam@school.nl.")
        assertEquals("""{"friendEmail":"sam@school.nl"}""", sent("POST /api/crew/invite"))
        // onNodeWithText matches whole texts, so the notice that contains the address does not
        // count. Only an emptied field makes this pass.
        rule.onNodeWithText("sam@school.nl").assertDoesNotExist()
    }

    @Test
    fun rotatingShowsTheNewCode() {
        // The server returns the new code in crewId, and the screen shows it in its notice.
        routes["POST /api/crew/rotate-code"] = json("""{"crewId":"XK7P2Q"}""")
        start()
        rule.await("Roteer uitnodigingscode")
        rule.click("Roteer uitnodigingscode")
        rule.await("Nieuwe crewcode: XK7P2Q")
        assertEquals("""{"crewId":"C1"}""", sent("POST /api/crew/rotate-code"))
    }

    @Test
    fun oneCrewActionAtATimeAndNoUserMeansNoCrews() {
        routes["POST /api/crew/leave"] = json("{}")
        server = signedIn(routes)
        val vm = CrewViewModel(container.auth, container.crews)
        waitUntil { !vm.state.value.loading }
        // The address is refused locally with a notice, and nothing is posted.
        vm.invite("geen-adres")
        assertEquals("Vul een geldig e-mailadres in.", vm.state.value.notice)
        vm.leave()
        vm.switchCrew("C2") // dropped while the leave runs
        waitUntil { vm.state.value.notice == "Crew verlaten." }
        vm.switchCrew("C1") // the active crew: nothing is sent
        val seen = mutableListOf<String>() // until the reload after the leave has stored the user again
        // Requests are gathered until a second members load appears, which marks the reload after
        // the leave. By then a switch would also have been posted, so only the leave POST may be
        // present.
        waitUntil { seen += server.requests(); seen.count { it == "GET /api/crew/members" } == 2 }
        assertEquals(listOf("POST /api/crew/leave"), seen.filter { it.startsWith("POST") })

        // With the local session cleared and /api/auth/me answering 401, the view model has no
        // user and reports a load error instead of an empty list.
        container.session.clearLocalSession()
        routes["GET /api/auth/me"] = json("{}", 401)
        val none = CrewViewModel(container.auth, container.crews)
        waitUntil { none.state.value.error != null }
        assertEquals("Crews konden niet worden geladen.", none.state.value.error)
    }
}
