/*
 * Compose tests for the schedule screen and its view model. The server is started when the test is
 * constructed. It answers by path from `routes` and logs each request into `seen` as "METHOD
 * target body". `posts()` turns that log into (path, body) pairs for checking what was sent.
 * Routes are changed mid-test so that the reload after an action sees new data. Two further
 * destinations show only a fixed text, so a navigation is checked by that text appearing.
 */
package info.velvara.app.ui.schedule

import androidx.compose.material3.Text
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import info.velvara.app.VelvaraApp
import info.velvara.app.data.api.dto.UserDto
import info.velvara.app.data.api.dto.LessonDto
import info.velvara.app.domain.AlarmPlanner
import info.velvara.app.domain.model.Lesson
import info.velvara.app.json
import info.velvara.app.startTestServer
import info.velvara.app.ui.composeRule
import info.velvara.app.ui.navigation.ScheduleRoute
import info.velvara.app.user
import info.velvara.app.waitUntil
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A tall window (1600dp), with the day's lessons, a class report, a proposal and homework all
 * served for today.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class ScheduleScreenTest {
    @get:Rule val compose = composeRule()

    /**
     * Today is taken in the planner's zone so that the dates in the proposal and homework match
     * the day the screen opens on.
     */
    private val today = LocalDate.now(AlarmPlanner.zone)
    private val proposal = """{"id":3,"date":"$today","subject":"Frans","lessonHour":2,"status":"Pending"}"""
    /**
     * Hour 1 has homework "Opgave 3". Hour 2 is cancelled and has pending class report 7 with one
     * yes vote, plus pending proposal 3.
     */
    private val routes = mutableMapOf(
        "/api/auth/me" to json(
            user(
                """{"hour":1,"subject":"Wiskunde","lokaal":"101","startTijd":"00:01","eindTijd":"00:02"},""" +
                    """{"hour":2,"subject":"Engels","startTijd":"00:02","eindTijd":"00:03","cancelled":true}""",
            ),
        ),
        "/api/roster/state" to json("{}"),
        "/api/lesuitval/class" to json("""{"cancellations":[{"id":7,"lesson_hour":2,"status":"pending","yes_votes":1}]}"""),
        "/api/lesson-change/proposals" to json("""{"proposals":[$proposal]}"""),
        "/api/homework" to json("""{"items":[{"date":"$today","lesson_number":1,"has_homework":true,"homework_text":"Opgave 3"}]}"""),
        "/api/lesuitval/report" to json("{}"),
        "/api/lesuitval/vote" to json("{}"),
        "/api/lesson-change/submit" to json("{}"),
        "/api/lesson-change/vote" to json("{}"),
    )
    private val seen = CopyOnWriteArrayList<String>()
    /**
     * Created per test instance, so each test gets a fresh server and an empty `seen`.
     */
    private val server = startTestServer(routes, seen)

    @After fun stop() = server.shutdown()

    /**
     * `first` is the text that proves loading is done; it defaults to hour 1's subject.
     */
    private fun open(first: String = "Wiskunde") {
        val container = ApplicationProvider.getApplicationContext<VelvaraApp>().container
        compose.setContent {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "schedule") {
                composable("schedule") { ScheduleRoute(container, nav, mutableIntStateOf(0))(this, it) }
                composable("homework") { Text("Huiswerkscherm") }
                composable("roster-connect") { Text("Koppelscherm") }
            }
        }
        waitFor(first)
    }

    /**
     * `fetchSemanticsNodes` returns an empty list instead of failing, so this keeps polling for up
     * to 10 seconds.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Path (without the leading "/" and query) and body of every POST so far. */
    private fun posts() = seen.filter { it.startsWith("POST /") }
        .map { it.removePrefix("POST /").substringBefore(' ').substringBefore('?') to it.substringAfter(' ').substringAfter(' ') }

    /**
     * `last()` throws when no POST exists yet, so callers first wait for the action's notice.
     */
    private fun lastPost() = posts().last()

    @Test
    fun dayTimelineAndLessonSheet() {
        open()
        compose.onNodeWithText("Vervallen").assertExists()
        compose.onNodeWithText("Huiswerk").assertExists()
        // A cancelled last hour doesn't count for the end of the day.
        compose.onNodeWithText("Klaar om 00:02").assertExists()
        compose.onNodeWithText("Wiskunde").performClick()
        compose.onNodeWithText("Opgave 3").assertExists()
        compose.onNodeWithText("Naar huiswerk").performClick()
        compose.onNodeWithText("Huiswerkscherm").assertExists()
    }

    @Test
    fun withoutAScheduleTheScreenOffersToLinkOne() {
        // A user without a weekly schedule.
        routes["/api/auth/me"] = json("""{"email":"alex@school.nl"}""")
        open("Nog geen rooster")
        compose.onNodeWithText("Rooster koppelen").performClick()
        compose.onNodeWithText("Koppelscherm").assertExists()
    }

    @Test
    fun swipeToNextWeekAndBackToToday() {
        open()
        compose.onNodeWithText("Vandaag").assertDoesNotExist()
        // A drag taken over halfway and a short one after it don't add up to a swipe.
        compose.onRoot().performTouchInput { down(center); moveBy(Offset(-70f, 0f)); cancel() }
        compose.onRoot().performTouchInput { down(center); moveBy(Offset(-70f, 0f)); up() }
        compose.onNodeWithText("Vandaag").assertDoesNotExist()
        // A full swipe moves to the next week, where "Vandaag" appears; tapping it returns, and it
        // must disappear.
        compose.onRoot().performTouchInput { swipeLeft() }
        waitFor("Vandaag")
        compose.onNodeWithText("Vandaag").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Vandaag")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun reportCancellationFromTheHeader() {
        open()
        compose.onNodeWithContentDescription("Lesuitval melden").performClick()
        compose.onNodeWithText("Docentcode (optioneel)").performTextInput("ABC")
        compose.onNodeWithText("Melden").performClick()
        waitFor("Lesuitval gemeld.")
        assertEquals("api/lesuitval/report", lastPost().first)
        assertTrue(lastPost().second, lastPost().second.contains("ABC"))
    }

    @Test
    fun proposeAChangeFromTheReportCard() {
        open()
        // Scrolls the scrollable list until "Wijziging" is composed, so the click below can reach
        // it.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Wijziging"))
        compose.onNodeWithText("Wijziging").performClick()
        // The spaces around "Frans" test the trimming that is checked below.
        compose.onNodeWithText("Vak").performTextInput("  Frans ")
        compose.onNodeWithText("Wijziging doorgeven").performClick()
        waitFor("Wijziging doorgegeven.")
        assertEquals("api/lesson-change/submit", lastPost().first)
        // The subject goes trimmed; a blank teacher and note are left out.
        assertTrue(lastPost().second, lastPost().second.contains("\"Frans\"") && !lastPost().second.contains("\"teacher\":\""))
    }

    @Test
    fun voteOnClassmatesReportsAndProposals() {
        open()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Frans — uur 2"))
        // The reply is swapped before the vote, so the reload shows report 7 as confirmed.
        routes["/api/lesuitval/class"] = json("""{"cancellations":[{"id":7,"lesson_hour":2,"status":"confirmed","yes_votes":2}]}""")
        // The first "Ja" belongs to report 7.
        compose.onAllNodesWithText("Ja").onFirst().performClick()
        waitFor("Bevestigd")
        compose.onAllNodesWithText("Stem opgeslagen.").onFirst().assertExists()
        assertEquals("api/lesuitval/vote", lastPost().first)
        assertTrue(lastPost().second, lastPost().second.contains("7") && lastPost().second.contains("yes"))
        // Only pending reports can be voted on, and a proposal only once.
        routes["/api/lesson-change/proposals"] = json("""{"proposals":[$proposal],"userVotes":{"3":"no"}}""")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Nee"))
        compose.onNodeWithText("Nee").performClick()
        waitFor("Jij stemde nee")
        assertEquals("api/lesson-change/vote", lastPost().first)
        // With report 7 confirmed and proposal 3 already voted on, no yes button is left.
        compose.onNodeWithText("Ja").assertDoesNotExist()
    }

    @Test
    fun weekRulesAndOneActionAtATime() {
        // Saturday is selected while only Monday has lessons.
        val saturday = today.with(DayOfWeek.SATURDAY)
        val lesson = LessonDto(hour = 1, startTijd = "08:30", eindTijd = "09:20")
        val weekdays = UserDto(weeklySchedule = mapOf("Maandag" to listOf(lesson)))
        val state = ScheduleUiState(user = weekdays, selectedDate = saturday)
        // Weekend pills only appear with weekend lessons.
        assertEquals(5, state.displayDays.size)
        // Even a lowercase "zaterdag" key brings back all seven days.
        assertEquals(7, state.copy(user = UserDto(weeklySchedule = mapOf("zaterdag" to listOf(lesson)))).displayDays.size)
        // Start inclusive, end exclusive; a cancelled lesson is never current.
        val l = Lesson(start = LocalTime.of(8, 30), end = LocalTime.of(9, 20))
        assertTrue(isCurrentLesson(l, LocalTime.of(8, 30)))
        assertFalse(isCurrentLesson(l, LocalTime.of(9, 20)))
        assertFalse(isCurrentLesson(l.copy(cancelled = true), LocalTime.of(9, 0)))

        val c = ApplicationProvider.getApplicationContext<VelvaraApp>().container
        // Built straight from the container, without any UI.
        val vm = ScheduleViewModel(c.auth, c.roster, c.homework)
        // Waits out the initial load so that the POSTs below are the only ones.
        waitUntil(10_000) { !vm.state.value.refreshing }
        // The report endpoint has no reply configured from here on, so the report call ends in a
        // failure.
        routes.remove("/api/lesuitval/report")
        // The second call comes while the first is still running. Only one POST must reach the
        // server, and it is the one with the blank code.
        vm.reportCancellation(3, " ")
        vm.reportCancellation(4, "X")
        waitUntil(10_000) { !vm.state.value.actionLoading && posts().isNotEmpty() }
        assertEquals(1, posts().size)
        // A blank teacher code is sent as null; a failure shows as an error notice.
        assertFalse(posts()[0].second.contains("\"teacherCode\":\""))
        assertTrue(vm.state.value.noticeError)
    }
}
