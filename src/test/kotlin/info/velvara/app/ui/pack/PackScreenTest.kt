/*
 * Drives PackRoute in a NavHost that has a text-only roster destination. The user's two lessons
 * start just before midnight, so today is always the day to pack for. Tests walk the
 * subject-by-subject flow, edit the item lists and read what the mock server received. PUT bodies
 * are pulled through lastPut, which drains the server's request queue and keeps every PUT body in
 * puts.
 */
package info.velvara.app.ui.pack

import androidx.compose.material3.Text
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.espresso.Espresso
import info.velvara.app.container
import info.velvara.app.json
import info.velvara.app.startTestServer
import info.velvara.app.ui.composeRule
import info.velvara.app.user
import info.velvara.app.domain.AlarmPlanner
import info.velvara.app.domain.LessonFilter
import info.velvara.app.ui.navigation.PackRoute
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Tests for packing, list editing and the empty-roster case of the pack screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class PackScreenTest {
    @get:Rule val compose = composeRule()

    // Two late lessons every day, so today is always the day to pack for.
    private val me = user(
        """{"hour":1,"subject":"Wiskunde","lokaal":"101","startTijd":"23:57","eindTijd":"23:58"},""" +
            """{"hour":2,"subject":"Engels","startTijd":"23:58","eindTijd":"23:59"}""",
    )
    /**
     * Pack load returns an empty object and saves are accepted, so the screen starts from its
     * default lists.
     */
    private val routes = mutableMapOf("GET /api/auth/me" to json(me), "GET /api/pack" to json("{}"), "PUT /api/pack" to json("{}"))
    /**
     * Started in show(), so a test can change routes first; the third test removes the profile
     * route this way.
     */
    private lateinit var server: MockWebServer

    @After fun stop() = server.shutdown()

    private fun show() {
        server = startTestServer(routes)
        compose.setContent {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "pack") {
                composable("pack") { PackRoute(container, nav).Content(this, it) }
                composable("roster-connect") { Text("Roosterkoppeling") }
            }
        }
    }

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Kept across calls, because takeRequest removes requests and an earlier PUT would otherwise
     * be lost.
     */
    private val puts = mutableListOf<String>()

    /** The body of the last pack save the server received so far. */
    private fun lastPut(): String? {
        while (true) {
            // Waits 10 ms per request. When the queue is empty it returns the newest PUT seen so
            // far, and it drops GET requests as it goes.
            val r = server.takeRequest(10, TimeUnit.MILLISECONDS) ?: return puts.lastOrNull()
            if (r.method == "PUT") puts += r.body.readUtf8()
        }
    }

    @Test
    fun packingSubjectBySubjectEndsInASummaryThatIsSaved() {
        show()
        waitFor("Wiskunde")
        // Step 1 of the 2 subjects; Wiskunde comes first.
        compose.onNodeWithText("1 / 2").assertExists()
        compose.onNodeWithText("Rekenmachine").assertExists()
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onNodeWithText("Volgende — Engels").performClick()
        waitFor("2 / 2")
        compose.onNodeWithText("Woordenboek").assertExists()
        compose.onNodeWithText("Klaar").performClick()
        waitFor("Tas is klaar.")
        // Only the first item was ticked, so the summary counts 1 of the 7 items across both
        // lists.
        compose.onNodeWithText("1 van 7 items ingepakt").assertExists()
        compose.onNodeWithText("Opnieuw bekijken").performClick()
        waitFor("1 / 2")
        compose.onNodeWithText("Volgende — Engels").performClick()
        compose.onNodeWithText("Klaar").performClick()
        compose.onNodeWithText("Sluiten").performClick()
        // Closing the summary must save the pack with completed true.
        compose.waitUntil(5_000) { lastPut()?.contains("\"completed\":true") == true }
    }

    @Test
    fun editingAListCleansNamesRefusesDuplicatesCapsAtTwelveAndKeepsADayList() {
        show()
        waitFor("Wiskunde")
        fun add(name: String) {
            compose.onNodeWithText("Item toevoegen...").performTextInput(name)
            compose.onNodeWithContentDescription("item toevoegen").performClick()
        }
        // Surrounding spaces are trimmed before the duplicate check, so this entry is refused as
        // an existing item.
        add("  boek ")
        waitFor("Dit item staat al in je lijst.")
        // Runs of inner spaces collapse to one, so the item shows as Passer set.
        add("Passer   set")
        waitFor("Passer set")
        compose.onNodeWithContentDescription("verwijder Geodriehoek").performClick()
        compose.onNodeWithText("Geodriehoek").assertDoesNotExist()
        // These eight additions bring the list to its 12-item cap, so the next one is refused.
        repeat(8) { add("Ding $it") }
        add("Nog een")
        waitFor("Maximaal 12 items per vak.")
        // Today's name in the planner's zone is the day the lessons fall on, and tapping it makes
        // the list day-specific.
        val day = LessonFilter.dayName(LocalDate.now(AlarmPlanner.zone))
        compose.onNodeWithText(day).performClick()
        waitFor("Deze lijst geldt alleen voor ${day.lowercase()}.")
        // The save then carries a configDays entry keyed by the lowercase subject.
        compose.waitUntil(5_000) { lastPut()?.contains("configDays\":{\"wiskunde") == true }
        assertTrue(lastPut()!!.contains("Passer set"))
    }

    @Test
    fun withoutLessonsTheRosterLinkShowsAndAFailedLoadSaysSo() {
        // Without a profile reply the lesson load fails, so both the no-lesson text and the load
        // error show.
        routes.remove("GET /api/auth/me")
        show()
        waitFor("Geen les gevonden")
        compose.onNodeWithText("Je rooster kon niet worden geladen.").assertExists()
        compose.onNodeWithText("Rooster bekijken").performClick()
        waitFor("Roosterkoppeling")
        // Back from the roster with a linked roster, the lesson shows at once.
        routes["GET /api/auth/me"] = json(me)
        Espresso.pressBack()
        waitFor("Wiskunde")
    }
}
