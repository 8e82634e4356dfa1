/*
 * Tests the daily statement screen through FeitOfFabelDestination. It covers voting and its
 * one-vote rule, a 409 conflict, the empty state, submitting an own statement with its length
 * checks, and the category chips. routes is a mutable map that tests change between steps to alter
 * what the server answers next. sent drains the server's request queue and keeps the bodies of one
 * call. Because it consumes the requests it reads, each test calls it once per call type, after
 * the UI has settled.
 */
package info.velvara.app.ui.fof

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import info.velvara.app.container
import info.velvara.app.json
import info.velvara.app.startTestServer
import info.velvara.app.ui.composeRule
import info.velvara.app.ui.navigation.FeitOfFabelDestination
import info.velvara.app.ui.theme.VelvaraTheme
import info.velvara.app.ui.await
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The statement's fields without braces, spliced into the today, vote and conflict answers so they
 * all describe statement s1 in category Trends.
 */
private const val CLAIM = """"id":"s1","statement":"Struisvogels steken hun kop in het zand.","category":"Trends""""

/** Voting, submitting your own statement and the category chips, through FeitOfFabelDestination. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class FeitOfFabelScreenTest {
    @get:Rule val rule = composeRule()
    private val routes = mutableMapOf<String, MockResponse>(
        "GET /api/feitofabel/today" to json("""{"already_voted":false,"statement":{$CLAIM}}"""),
    )
    private lateinit var server: MockWebServer

    @After fun stop() = server.shutdown()

    private fun start() {
        server = startTestServer(routes)
        rule.setContent {
            VelvaraTheme {
                val nav = rememberNavController()
                NavHost(nav, "feitofabel") { composable("feitofabel") { FeitOfFabelDestination(container, nav)(this, it) } }
            }
        }
    }

    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))
    /** Bodies of the requests for "METHOD /path" received so far. */
    private fun sent(call: String) = generateSequence { server.takeRequest(300, TimeUnit.MILLISECONDS) }
        .filter { "${it.method} ${it.path}" == call }.map { it.body.readUtf8() }.toList()

    @Test
    fun votingShowsTheAnswerOnceAndNoSecondVote() {
        routes["POST /api/feitofabel/vote"] = json(
            """{"correct":false,"percentFact":40,"statement":{$CLAIM,"is_fact":false,"explanation":"Ze keren hun eieren om."}}""",
        )
        start()
        rule.await("Struisvogels steken")
        rule.onNodeWithText("FABEL").assertDoesNotExist()
        // "Juist" votes that the statement is a fact. The answer has is_fact false, so the
        // not-quite header and the FABEL label appear.
        click("Juist")
        rule.await("Niet helemaal — zo zit het.")
        rule.onNodeWithText("FABEL").assertExists()
        rule.onNodeWithText("Ze keren hun eieren om.").assertExists()
        rule.onNodeWithText("40% juist").assertExists()
        // A second vote after the answer sends nothing. Only one vote request is found, with
        // votedFact true from the first click.
        click("Onjuist")
        assertEquals(listOf("""{"statementId":"s1","votedFact":true}"""), sent("POST /api/feitofabel/vote"))
    }

    @Test
    fun aConflictShowsTheServerTextAndReloadsToday() {
        routes["POST /api/feitofabel/vote"] = json("""{"error":"Je hebt al gestemd."}""", 409)
        start()
        rule.await("Struisvogels steken")
        // The today answer is replaced before voting, so the reload after the 409 shows the
        // already-voted state. There voted_fact false matches is_fact false, which gives the "Goed
        // gezien" text.
        routes["GET /api/feitofabel/today"] =
            json("""{"already_voted":true,"voted_fact":false,"statement":{$CLAIM,"is_fact":false,"explanation":"Ze keren hun eieren om."}}""")
        click("Onjuist")
        rule.await("Je hebt al gestemd.")
        rule.await("Goed gezien — zo is het.")
        // Two loads of today: the first one and the reload after the conflict.
        assertEquals(2, sent("GET /api/feitofabel/today").size)
    }

    @Test
    fun noStatementTodayNorPublicShowsTheEmptyState() {
        routes["GET /api/feitofabel/today"] = json("""{"no_statement":true}""")
        start()
        rule.await("Geen stelling")
        rule.onNodeWithText("Juist").assertDoesNotExist()
    }

    @Test
    fun submitChecksLengthsCutsLongTextAndClosesTheCard() {
        // With the cooldown on, the form opens with a notice of the 30 remaining minutes, and
        // submitting is still possible.
        routes["GET /api/feitofabel/cooldown"] = json("""{"on_cooldown":true,"remaining_minutes":30}""")
        routes["POST /api/feitofabel/submit"] = json("""{"message":"Je stelling is ingediend.","submissionId":"s9"}""")
        start()
        rule.await("Struisvogels steken")
        click("Dien een stelling in")
        rule.await("Je kunt over 30 minuten weer een stelling indienen.")
        // "  Te kort  " trims to 7 characters, under the minimum of 10.
        field("Stelling (10–280 tekens)").performTextReplacement("  Te kort  ")
        click("Indienen")
        rule.await("Je stelling moet minimaal 10 tekens hebben.")
        // 300 characters is over 280 but is not refused. It is cut to 280 in the body, as the
        // 200-character explanation is cut to 150.
        field("Stelling (10–280 tekens)").performTextReplacement("a".repeat(300))
        field("Uitleg (10–150 tekens)").performTextReplacement("kort")
        click("Indienen")
        rule.await("Je uitleg moet minimaal 10 tekens hebben.")
        field("Uitleg (10–150 tekens)").performTextReplacement("b".repeat(200))
        // Choosing Fabel sends isFact false. No category is picked, so the default Mediawijsheid
        // is what gets sent.
        click("Fabel")
        click("Indienen")
        rule.await("Je stelling is ingediend.")
        // After a successful submit the form card closes, and its submit button is gone.
        rule.onNodeWithText("Indienen").assertDoesNotExist()
        val body = sent("POST /api/feitofabel/submit").single()
        assertEquals(
            """{"category":"Mediawijsheid","statement":"${"a".repeat(280)}","isFact":false,"explanation":"${"b".repeat(150)}"}""",
            body,
        )
    }

    @Test
    fun categoryChipsFilterTheKnownStatements() {
        start()
        rule.await("Struisvogels steken")
        // No known statement is in Gaming, so the empty-category text appears.
        click("Gaming")
        rule.await("Nog geen uitspraken in deze categorie.")
        click("Trends")
        rule.onNodeWithText("Nog geen uitspraken in deze categorie.").assertDoesNotExist()
        // The statement of that category is listed below the filter as well.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Struisvogels steken", substring = true).fetchSemanticsNodes().size == 2 }
        click("Gaming")
        // "Alles" clears the filter, so the empty text goes away again.
        click("Alles")
        rule.onNodeWithText("Nog geen uitspraken in deze categorie.").assertDoesNotExist()
    }
}
