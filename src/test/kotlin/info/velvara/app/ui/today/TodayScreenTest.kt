/*
 * Tests the Today screen against a mock server, and also its state rules directly. The first test
 * composes Today with a tick counter and checks the cards built from each route's reply. It then
 * removes the user route and bumps the tick to force a failing refresh. The second test runs the
 * full MainNavigation to show that coming back from roster linking picks up fresh user data. The
 * third builds TodayUiState by hand to pin how crew status, crew id, homework counts and schedule
 * presence are derived.
 */
package info.velvara.app.ui.today

import androidx.compose.material3.Text
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import info.velvara.app.VelvaraApp
import info.velvara.app.data.api.dto.HomeworkItemDto
import info.velvara.app.data.api.dto.HomeworkResponse
import info.velvara.app.data.api.dto.LiveMemberDto
import info.velvara.app.data.api.dto.UserDto
import info.velvara.app.domain.AlarmPlanner
import info.velvara.app.json
import info.velvara.app.startTestServer
import info.velvara.app.ui.await
import info.velvara.app.ui.awaitLoaded
import info.velvara.app.ui.composeRule
import info.velvara.app.ui.navigation.MainNavigation
import info.velvara.app.ui.navigation.TodayRoute
import info.velvara.app.ui.theme.VelvaraTheme
import info.velvara.app.user
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class TodayScreenTest {
    @get:Rule val compose = composeRule()

    /**
     * Taken in the planner's zone so the homework dates match the day the app treats as today.
     */
    private val today = LocalDate.now(AlarmPlanner.zone)
    /**
     * Keys here are bare paths without a method.
     */
    private val routes = mutableMapOf(
        "/api/auth/me" to json(
            user(
                """{"hour":1,"subject":"Wiskunde","lokaal":"101","startTijd":"23:58","eindTijd":"23:59"}""",
                extra = ""","joinedCrew":"c1"""",
            ),
        ),
        "/api/roster/state" to json("{}"),
        "/api/samen-fietsen/status" to
            json("""{"friends":[{"friendName":"Sam Jansen","match":true,"sameStart":true,"sameEnd":true,"myEnd":"15:40:00"}]}"""),
        "/api/feitofabel/today" to json("""{"statement":{"statement":"Bananen zijn bessen."}}"""),
        "/api/homework" to json("""{"items":[{"date":"$today","has_homework":true}]}"""),
        "/api/crew/live-status" to json("""{"members":[{"naam":"Kim","status":"VRIJ"},{"naam":"Bo","status":"LES"}]}"""),
    )
    /**
     * Started while the test class is being built, so routes must already be filled; tests change
     * entries afterwards.
     */
    private val server = startTestServer(routes)

    @After fun stop() = server.shutdown()

    @Test
    fun todayShowsTheDayAndItsCardsOpenTheirTabs() {
        val container = ApplicationProvider.getApplicationContext<VelvaraApp>().container
        // Passed to TodayRoute; incrementing it below makes the screen refresh.
        val tick = mutableIntStateOf(0)
        compose.setContent {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "today") {
                composable("today") { TodayRoute(container, nav, tick)(this, it) }
                composable("schedule") { Text("Roosterscherm") }
            }
        }
        // Waits up to 10 seconds for the lesson card before checking the other cards.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Lokaal 101 — straks")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Fietsen met Sam").assertExists()
        compose.onNodeWithText("Heen en terug samen.").assertExists()
        compose.onNodeWithText("1 vrij nu").assertExists()
        compose.onNodeWithText("Kim — vrij").assertExists()
        compose.onNodeWithText("1 vandaag · 0 morgen").assertExists()
        compose.onNodeWithText("Bananen zijn bessen.").assertExists()
        // A failing refresh keeps the cached user and says so.
        routes.remove("/api/auth/me")
        // With the user route gone, this refresh fails, yet the banner and the cached lesson must
        // both show.
        tick.intValue++
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Offline — je ziet de laatst bekende gegevens.")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Lokaal 101 — straks").assertExists()
        // The card's link leads to the schedule destination, a placeholder text here.
        compose.onNodeWithText("Hele rooster").performClick()
        compose.onNodeWithText("Roosterscherm").assertExists()
    }

    @Test
    fun backFromConnectingTheRosterTodayShowsTheDay() {
        // Kept so the lesson-bearing reply can be restored before going back.
        val lessons = routes.getValue("/api/auth/me")
        // A user without lessons makes Today offer "Rooster koppelen".
        routes["/api/auth/me"] = json("""{"email":"alex@school.nl","naam":"Alex Test"}""")
        compose.setContent { VelvaraTheme { MainNavigation(ApplicationProvider.getApplicationContext<VelvaraApp>().container) } }
        compose.await("Rooster koppelen")
        compose.awaitLoaded()
        compose.onNodeWithText("Rooster koppelen").performClick()
        compose.await("Kies je platform")
        // Restored before going back, so the screen sees the lessons on return.
        routes["/api/auth/me"] = lessons
        Espresso.pressBack()
        compose.await("Lokaal 101 — straks")
    }

    @Test
    fun stateRulesForCrewHomeworkAndSchedule() {
        // Builds a homework item for a given date, with or without homework.
        val hw = { date: LocalDate, has: Boolean -> HomeworkItemDto(date = date.toString(), hasHomework = has) }
        val state = TodayUiState(
            today = today,
            user = UserDto(joinedCrew = " "),
            liveMembers = listOf(LiveMemberDto(naam = "A", status = "PAUZE"), LiveMemberDto(naam = "B", status = "vrij")),
            homework = HomeworkResponse(
                items = listOf(hw(today, true), hw(today, false), hw(today.plusDays(1), true), hw(today.plusDays(1), true)),
            ),
        )
        // Status matching is case-sensitive, a blank crew id is no crew, items without homework don't count.
        assertEquals(listOf("A"), state.freeCrew.map { it.naam })
        assertNull(state.crewId)
        // Today has one item with homework and one without, giving 1; tomorrow has two with
        // homework, giving 2.
        assertEquals(1 to 2, state.todayHomeworkCount to state.nextHomeworkCount)
        // This user is built with only a crew id set, and the state reports no schedule.
        assertEquals(false, state.hasSchedule)
    }
}
