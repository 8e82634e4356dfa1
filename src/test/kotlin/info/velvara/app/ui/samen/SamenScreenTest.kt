/*
 * Compose tests for the Samen tab, run against a signed-in server built from `crewRoutes()`.
 * `start()` mounts SamenRoute on its own and registers the other routes through `standIns`. The
 * tests then expect text such as "Geopend: chat/C1" when one of those routes opens. `socketEvent`
 * pushes socket events into the running screen. Entries in `routes` are changed mid-test, so what
 * the server answers depends on when each reload happens.
 */
package info.velvara.app.ui.samen

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.espresso.Espresso
import info.velvara.app.container
import info.velvara.app.data.repo.SocketEvent
import info.velvara.app.json
import info.velvara.app.ui.await
import info.velvara.app.ui.awaitLoaded
import info.velvara.app.ui.awaitRequest
import info.velvara.app.ui.click
import info.velvara.app.ui.composeRule
import info.velvara.app.ui.crewRoutes
import info.velvara.app.ui.navigation.SamenRoute
import info.velvara.app.ui.navigation.MainNavigation
import info.velvara.app.ui.signedIn
import info.velvara.app.ui.socketEvent
import info.velvara.app.ui.standIns
import info.velvara.app.ui.theme.VelvaraTheme
import okhttp3.mockwebserver.MockWebServer
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Samen tab as the app's navigation shows it. */
@RunWith(RobolectricTestRunner::class)
class SamenScreenTest {
    @get:Rule val rule = composeRule()
    private val routes = crewRoutes()
    private lateinit var server: MockWebServer

    /**
     * Every test assigns `server` before this runs, either through `start()` or through
     * `signedIn`.
     */
    @After fun stop() = server.shutdown()

    /**
     * `segment` starts as null, which leaves the tab on its default segment; a number selects a
     * segment on first show.
     */
    private fun start(segment: Int? = null) {
        server = signedIn(routes)
        rule.setContent {
            VelvaraTheme {
                val nav = rememberNavController()
                val tick = mutableIntStateOf(0)
                val samenSegment = mutableStateOf(segment)
                NavHost(nav, "samen") {
                    composable("samen") { SamenRoute(container, nav, tick, samenSegment)(this, it) }
                    standIns("chat/{crewId}", "dm/{email}", "dms", "prikbord", "crew/manage", "crew/create", "crew/join", "profile")
                }
            }
        }
    }

    @Test
    fun hubShowsCrewLiveAndBikeThenChatAndPrikbordSegmentsFollowTheSocket() {
        start()
        rule.await("Pauze")
        rule.await("Bikers")
        rule.await("Nog geen fietsmaatje")
        rule.click("Chat")
        rule.await("Tot zo")
        // A lock message from the socket has to show on the open chat segment without a reload.
        socketEvent(SocketEvent.ChatLocked("Op slot tot de pauze."))
        rule.await("Op slot tot de pauze.")
        // The empty chat opens the chat route for crew C1.
        rule.click("Nog geen berichten")
        rule.await("Geopend: chat/C1")
    }

    @Test
    fun backFromMakingACrewTheTabShowsIt() {
        // A user with no crew, so the tab shows the empty state before one is made.
        routes["GET /api/auth/me"] = json("""{"email":"pim@school.nl","naam":"Pim","school_verified":true}""")
        routes["GET /api/crew/mine"] = json("""{"crews":[]}""")
        server = signedIn(routes, joinedCrew = null)
        // The full app navigation is used, so pressing back from "Crew maken" returns to the tab.
        rule.setContent { VelvaraTheme { MainNavigation(container) } }
        rule.onNodeWithContentDescription("Samen").performClick()
        rule.await("Je zit nog niet in een crew.")
        rule.awaitLoaded()
        rule.click("Crew maken")
        // Crew data is served only from here on, so the tab shows "Bikers" only if it reloads on
        // return.
        routes.putAll(crewRoutes())
        Espresso.pressBack()
        rule.await("Bikers")
    }

    @Test
    fun deepLinkSegmentOpensThePrikbordAndItsLockFollowsTheRoster() {
        // `chatLocked` in the schedule status is what locks the prikbord here.
        routes["GET /api/schedule/status"] = json("""{"chatLocked":true}""")
        start(segment = 5) // out of range: the last segment
        rule.await("Wie fietst mee?")
        rule.await("Het prikbord is alleen beschikbaar tijdens pauzes en vrije uren.")
    }

    @Test
    fun syncReportsTheServerErrorThenTheResult() {
        // A 400 reply whose "error" field holds the message the screen must show; the empty reply
        // after it must show the default success text.
        routes["POST /api/samen-fietsen/sync"] = json("""{"error":"Eerst je rooster koppelen."}""", 400)
        start()
        rule.await("Synchroniseer")
        rule.click("Synchroniseer")
        rule.await("Eerst je rooster koppelen.")
        routes["POST /api/samen-fietsen/sync"] = json("{}")
        rule.click("Synchroniseer")
        rule.await("Rooster gesynchroniseerd.")
    }

    @Test
    fun inviteDialogSendsTheTrimmedEmail() {
        routes["POST /api/samen-fietsen/invite"] = json("{}")
        start()
        rule.await("Nog geen fietsmaatje")
        // More than one node reads "Uitnodigen"; the first one opens the invite dialog.
        rule.onAllNodesWithText("Uitnodigen")[0].performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement(" sam@school.nl ")
        rule.click("Versturen")
        rule.await("Uitnodiging verstuurd.")
        assertEquals("""{"friendEmail":"sam@school.nl"}""", server.awaitRequest("POST /api/samen-fietsen/invite").body.readUtf8())
    }

    @Test
    fun pickingAnotherCrewSwitchesAndReloads() {
        routes["POST /api/crew/switch"] = json("""{"crewId":"C2"}""")
        start()
        rule.await("Koor")
        // A reload that the socket asked for still waits for the members of C1 when the switch lands.
        val members = routes.getValue("GET /api/crew/members")
        // The same members body, delayed by 2 seconds, so the socket-triggered reload is still in
        // flight when the crew switch lands.
        routes["GET /api/crew/members"] = json(members.getBody()!!.readUtf8()).setBodyDelay(2, TimeUnit.SECONDS)
        // Clears requests that are already queued, so the wait below only sees new ones.
        while (server.takeRequest(10, TimeUnit.MILLISECONDS) != null) Unit
        socketEvent(SocketEvent.BikeFriendUpdated)
        // Blocks until a members request has reached the server, so the slow reload has surely
        // started before the switch.
        rule.waitUntil(5_000) { rule.waitForIdle(); generateSequence { server.takeRequest(10, TimeUnit.MILLISECONDS) }.any { it.path!!.startsWith("/api/crew/members") } }
        // Later member loads answer at once, and crew/mine now reports C2 as joined.
        routes["GET /api/crew/members"] = members
        routes["GET /api/crew/mine"] = json("""{"crews":[],"joinedCrew":"C2"}""")
        rule.click("Koor")
        rule.await("Crew gewisseld.")
        assertEquals("""{"crewId":"C2"}""", server.awaitRequest("POST /api/crew/switch").body.readUtf8())
        // Both loads have ended once the first one's members came in.
        repeat(30) { Thread.sleep(100); rule.waitForIdle() }
        rule.click("Chat")
        rule.click("Nog geen berichten")
        rule.await("Geopend: chat/C2")
    }
}
