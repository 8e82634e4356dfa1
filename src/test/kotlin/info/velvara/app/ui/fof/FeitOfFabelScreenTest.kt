package info.velvara.app.ui.fof

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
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
import info.velvara.app.ui.navigation.FeitOfFabelDestination
import info.velvara.app.ui.theme.VelvaraTheme
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J45 (vote), J46 (submit a statement), J47 (filter by category), through FeitOfFabelDestination. */
@RunWith(RobolectricTestRunner::class)
class FeitOfFabelScreenTest {
    @get:Rule val rule = createComposeRule()
    private lateinit var server: MockWebServer
    private val statement = """{"id":"s1","statement":"Honing bederft nooit.","category":"Trends"}"""

    @Before fun start() {
        server = startTestServer(mapOf(
            "/api/feitofabel/today" to json("""{"already_voted":false,"statement":$statement}"""),
            "/api/feitofabel/vote" to json(
                """{"correct":true,"percentFact":62,"statement":{"id":"s1","statement":"Honing bederft nooit.","is_fact":true,"explanation":"Honing is zuur en bijna droog."}}""",
            ),
            "/api/feitofabel/cooldown" to json("""{"on_cooldown":false}"""),
            "/api/feitofabel/submit" to json("{}"),
        ))
        rule.setContent {
            VelvaraTheme {
                val nav = rememberNavController()
                NavHost(nav, startDestination = "feitofabel") {
                    composable("feitofabel") { FeitOfFabelDestination(container, nav)(this, it) }
                }
            }
        }
        rule.shows("Honing bederft nooit.")
    }

    @After fun stop() = server.shutdown()

    private fun ComposeContentTestRule.shows(text: String) =
        waitUntil(5_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun body(path: String): String {
        while (true) server.takeRequest().let { if (it.path == path) return it.body.readUtf8() }
    }

    @Test
    fun voteShowsTheAnswerAndTheExplanation() {
        rule.onNodeWithText("Juist").performClick()
        rule.shows("Goed gezien")
        rule.onNodeWithText("Honing is zuur en bijna droog.").assertExists()
        rule.onNodeWithText("62% juist").assertExists()
        assertEquals(true, body("/api/feitofabel/vote").contains(""""votedFact":true"""))
    }

    @Test
    fun submitChecksTheLengthsThenSends() {
        rule.onNodeWithText("Dien een stelling in").performScrollTo().performClick()
        rule.shows("Stelling (10–280 tekens)")
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Kort")
        rule.onNodeWithText("Indienen").performScrollTo().performClick()
        rule.shows("Je stelling moet minimaal 10 tekens hebben.")
        fields[0].performTextInput(" maar nu lang genoeg")
        fields[1].performTextInput("Omdat het zo is.")
        rule.onNodeWithText("Indienen").performScrollTo().performClick()
        rule.shows("Je stelling is ingediend.")
        assertEquals(true, body("/api/feitofabel/submit").contains("Kort maar nu lang genoeg"))
    }

    @Test
    fun categoryFilterShowsAHintWhenNothingMatches() {
        rule.onAllNodesWithText("Trends").onFirst().performScrollTo().performClick()
        rule.onNodeWithText("Nog geen uitspraken in deze categorie.").assertDoesNotExist()
        rule.onNodeWithText("Geld").performScrollTo().performClick()
        rule.shows("Nog geen uitspraken in deze categorie.")
    }
}
