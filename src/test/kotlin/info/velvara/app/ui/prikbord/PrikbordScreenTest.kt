/*
 * Tests the crew prikbord through PrikbordRoute in a NavHost that also holds the dm destination
 * added by standIns. Routes come from crewRoutes and the signed-in server from signedIn; a test
 * adjusts routes before start(). The UI tests check posting, deleting and lesson-time closing,
 * both on screen and in request bodies. The final test builds PrikbordViewModel directly to read
 * its error and posts when there is no crew or the board fails.
 */
package info.velvara.app.ui.prikbord

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import info.velvara.app.container
import info.velvara.app.data.api.dto.PrikbordPostDto
import info.velvara.app.json
import info.velvara.app.ui.await
import info.velvara.app.ui.awaitRequest
import info.velvara.app.ui.click
import info.velvara.app.ui.composeRule
import info.velvara.app.ui.crewRoutes
import info.velvara.app.ui.navigation.PrikbordRoute
import info.velvara.app.ui.signedIn
import info.velvara.app.ui.standIns
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import info.velvara.app.ui.theme.VelvaraTheme
import info.velvara.app.waitUntil
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The crew prikbord, opened as the app's "prikbord" route. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class PrikbordScreenTest {
    @get:Rule val rule = composeRule()
    private val routes = crewRoutes()
    /**
     * Assigned by signedIn, either in start() or directly in the view-model test.
     */
    private lateinit var server: MockWebServer

    @After fun stop() = server.shutdown()

    private fun start() {
        server = signedIn(routes)
        rule.setContent {
            VelvaraTheme {
                val nav = rememberNavController()
                NavHost(nav, "prikbord") {
                    // PrikbordRoute is invoked as a function with the composable scope and
                    // back-stack entry.
                    composable("prikbord") { PrikbordRoute(container, nav)(this, it) }
                    standIns("dm/{email}")
                }
            }
        }
    }

    @Test
    fun readsPostsAndAnAuthorOpensAMessage() {
        start()
        rule.await("Wie fietst mee?")
        // Tapping an author's name opens the dm route with that author's email.
        rule.click("Sam")
        rule.await("Geopend: dm/sam@school.nl")
    }

    @Test
    fun postsWithinTheLimitAndDeletesOwnPost() {
        routes["POST /api/prikbord"] = json("""{"post":{"id":"p3","naam":"Pim","email":"pim@school.nl","text":"Hoi crew"}}""")
        routes["DELETE /api/prikbord"] = json("{}")
        start()
        rule.await("Wie fietst mee?")
        val field = rule.onNode(hasSetTextAction())
        // 281 characters exceed the 280 limit, so the whole edit is dropped and the counter stays
        // at 0/280.
        field.performTextInput("x".repeat(281)) // over 280: the edit is dropped
        rule.onNodeWithText("0/280").assertExists()
        // Surrounding spaces are trimmed before sending, as the exact body below shows.
        field.performTextInput(" Hoi crew ")
        rule.click("Plaatsen")
        rule.await("Bericht geplaatst.")
        rule.await("Hoi crew")
        assertEquals("""{"crewId":"C1","text":"Hoi crew"}""", server.awaitRequest("POST /api/prikbord").body.readUtf8())
        rule.onNodeWithText("0/280").assertExists() // cleared after the post
        // Only Pim's own posts (p3, p2) carry a delete; the first is the new one.
        rule.onAllNodes(hasContentDescription("Verwijderen"))[0].performClick()
        rule.await("Bericht verwijderd.")
        assertEquals("""{"crewId":"C1","postId":"p3"}""", server.awaitRequest("DELETE /api/prikbord").body.readUtf8())
    }

    @Test
    fun lessonTimeClosesTheBoard() {
        // With chatLocked true the board shows as closed and no post button is offered.
        routes["GET /api/schedule/status"] = json("""{"chatLocked":true}""")
        routes["GET /api/prikbord"] = json("""{"posts":[]}""")
        start()
        rule.await("Prikbord gesloten")
        rule.await("Het prikbord is alleen beschikbaar tijdens pauzes en vrije uren.")
        rule.onNodeWithText("Plaatsen").assertDoesNotExist()
    }

    @Test
    fun withoutCrewOrServerTheBoardSaysWhy() {
        // Signed in without a crew; no UI is rendered, and the view models are built directly.
        server = signedIn(routes, joinedCrew = null)
        routes["GET /api/auth/me"] = json("""{"email":"pim@school.nl"}""")
        val noCrew = PrikbordViewModel(container.auth, container.prikbord, container.roster)
        waitUntil { noCrew.state.value.error != null }
        assertEquals("Je zit nog niet in een crew.", noCrew.state.value.error)

        // With a crew but the board failing: the cached posts stay, with the server's text.
        container.auth.updateCached(container.auth.cachedUser()!!.copy(joinedCrew = "C1"))
        container.cache.savePrikbord("C1", listOf(PrikbordPostDto(id = "old", text = "Oud bericht")))
        routes["GET /api/prikbord"] = json("""{"error":"Prikbord even weg."}""", 500)
        val failing = PrikbordViewModel(container.auth, container.prikbord, container.roster)
        waitUntil { failing.state.value.error != null }
        assertEquals("Prikbord even weg.", failing.state.value.error)
        // On a 500 reply the server's error text is shown and the cached posts remain.
        assertEquals(listOf("Oud bericht"), failing.state.value.posts.map { it.text })
    }
}
