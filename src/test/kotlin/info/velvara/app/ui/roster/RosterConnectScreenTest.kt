/*
 * Robolectric Compose tests for the roster connect screens, run against a MockWebServer whose
 * replies come from the mutable `routes` map keyed by "METHOD path". Tests change entries in that
 * map after `start()` and rely on the next request getting the new reply, so the order of those
 * assignments matters. `start()` builds the server from the map and mounts both roster routes in a
 * NavHost. `sent()` drains the recorded requests to check request bodies. `picked` feeds the file
 * picker, so a test can change the chosen file between clicks.
 */
package info.velvara.app.ui.roster

import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.espresso.Espresso
import info.velvara.app.container
import info.velvara.app.data.api.dto.RosterStateDto
import info.velvara.app.json
import info.velvara.app.startTestServer
import info.velvara.app.ui.composeRule
import info.velvara.app.ui.navigation.RosterConnectDestination
import info.velvara.app.ui.navigation.RosterConnectRoute
import info.velvara.app.ui.theme.VelvaraTheme
import info.velvara.app.ui.AnsweringPickers
import info.velvara.app.ui.await
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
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
 * The link carries a token path, so masking it hides that path but keeps the host and the last
 * four characters (see the mask test).
 */
private const val LINK = "https://school.zportal.nl/api/v3/ical?token=abcdef123456"
/**
 * The state the server reports once a link is saved; it echoes LINK, so the saved link can be
 * checked in its masked form.
 */
private val LINKED = json("""{"roster_platform":"zermelo","school_name":"Het Lyceum","zermelo_linked":true,"zermelo_ical_url":"$LINK"}""")

/** Connect, refresh, disconnect and import the roster, through RosterConnectRoute/Destination. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class RosterConnectScreenTest {
    @get:Rule val rule = composeRule()
    // The default state names a school but has no link, which makes the list show "Nog geen
    // rooster gekoppeld".
    private val routes = mutableMapOf("GET /api/roster/state" to json("""{"school_name":"Het Lyceum"}"""))
    private lateinit var server: MockWebServer
    /** What the file picker hands back. */
    private var picked: Uri? = null

    // The guard is needed because the mask test never calls start, so the server can be unset when
    // this runs.
    @After fun stop() { if (::server.isInitialized) server.shutdown() }

    // `route` picks the start destination; "roster-platform/zermelo" or "roster-platform/magister"
    // opens a platform page directly. The picker lambda reads `picked` at pick time, not when the
    // content is set.
    private fun start(route: String = "roster-connect") {
        server = startTestServer(routes)
        rule.setContent {
            AnsweringPickers({ picked }) {
                VelvaraTheme {
                    val nav = rememberNavController()
                    NavHost(nav, route) {
                        composable("roster-connect") { RosterConnectRoute(container, nav)(this, it) }
                        composable("roster-platform/{platform}") { RosterConnectDestination(container, nav)(this, it) }
                    }
                }
            }
        }
    }

    // Matching on both text and click action skips plain labels that happen to show the same
    // words.
    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()
    // Polls with a 300 ms timeout until the queue is empty and keeps only the bodies of `call`.
    // Requests it takes are consumed, so a later call only sees newer requests.
    private fun sent(call: String) = generateSequence { server.takeRequest(300, TimeUnit.MILLISECONDS) }
        .filter { "${it.method} ${it.path}" == call }.map { it.body.readUtf8() }.toList()

    @Test
    fun connectFromThePlatformListAsksForALinkThenMasksTheSavedOne() {
        routes["POST /api/roster/zermelo/connect"] = json("""{"message":"Rooster gekoppeld."}""")
        start()
        rule.await("Nog geen rooster gekoppeld")
        click("Zermelo")
        rule.await("Hoe vind ik mijn iCal-link?")
        click("Koppelen")
        rule.await("Plak eerst je iCal-link.")
        // The spaces around the link are absent from the body expected below, so the screen trims
        // the input before posting.
        rule.onNode(hasSetTextAction() and hasText("iCal-link")).performTextReplacement(" $LINK ")
        // The state is swapped before the second click, so the reload after connecting sees the
        // link.
        routes["GET /api/roster/state"] = LINKED
        click("Koppelen")
        rule.await("Rooster gekoppeld.")
        rule.onNodeWithText("Opnieuw").assertDoesNotExist()
        rule.await("Link tonen of wijzigen")
        rule.onNodeWithText(maskIcalUrl(LINK)).assertExists()
        assertEquals(listOf("""{"url":"$LINK"}"""), sent("POST /api/roster/zermelo/connect"))
        // Back on the list, it shows the new link at once.
        Espresso.pressBack()
        rule.await("Gekoppeld via Zermelo")
    }

    @Test
    fun refreshAndFullRefreshThenDisconnectAfterConfirming() {
        routes["GET /api/roster/state"] = LINKED
        routes["POST /api/roster/refresh"] = json("""{"message":"Rooster vernieuwd."}""")
        routes["POST /api/roster/disconnect"] = json("{}")
        // Opens the Zermelo page directly, with the state already linked.
        start("roster-platform/zermelo")
        rule.await("Gekoppeld")
        click("Verversen")
        rule.await("Rooster vernieuwd.")
        click("Volledig verversen")
        // Both refreshes are read at once: the plain one must lack "force":true and the full one
        // must send it.
        val refreshes = sent("POST /api/roster/refresh")
        assertEquals(2, refreshes.size)
        assertFalse(refreshes[0].contains("\"force\":true"))
        assertTrue(refreshes[1].contains("\"force\":true"))
        click("Ontkoppelen")
        rule.await("Rooster ontkoppelen?")
        // Emptied before confirming, so the reload after disconnecting sees no link.
        routes["GET /api/roster/state"] = json("{}")
        // The dialog's confirm button has the same label as the page button, so the match is
        // limited to nodes inside a dialog.
        rule.onNode(hasText("Ontkoppelen") and hasAnyAncestor(isDialog())).performClick()
        rule.await("Koppeling verbroken.")
        assertEquals(1, sent("POST /api/roster/disconnect").size)
    }

    @Test
    fun htmlImportRefusesLargeOrUnreadableFilesAndUploadsTheRest() {
        routes["POST /api/schedule/upload-html"] = json("""{"message":"Rooster geïmporteerd.","appointments":12}""")
        start("roster-platform/magister")
        rule.await("HTML-bestand kiezen")
        // One byte over 10 MiB (10,485,761 bytes), which the screen must refuse by size.
        val big = File.createTempFile("groot", ".html").apply { writeBytes(ByteArray(10 * 1024 * 1024 + 1)) }
        picked = Uri.fromFile(big)
        click("HTML-bestand kiezen")
        rule.await("Dit bestand is groter dan 10 MB.")
        // This file is never created, so opening it fails and the screen reports it as unreadable.
        picked = Uri.fromFile(File(big.parent, "weg.html"))
        click("HTML-bestand kiezen")
        rule.await("Dit bestand kon niet worden gelezen.")
        picked = Uri.fromFile(File.createTempFile("rooster", ".html").apply { writeText("<table>les</table>") })
        click("HTML-bestand kiezen")
        rule.await("Rooster geïmporteerd.")
        // `single()` also proves the two refused files caused no upload.
        val body = sent("POST /api/schedule/upload-html").single()
        assertTrue(body.contains("name=\"htmlFile\"") && body.contains("<table>les</table>"))
    }

    @Test
    fun maskKeepsHostAndLastCharactersAndLinkedFollowsThePlatform() {
        // Outer spaces are trimmed and the path becomes eight bullets followed by its last four
        // characters.
        assertEquals("https://school.zportal.nl/••••••••3456", maskIcalUrl(" $LINK "))
        // A three-character path shows only the bullets.
        assertEquals("webcal://x.nl/••••••••", maskIcalUrl("webcal://x.nl/abc"))
        // With no path after the host, the URL stays unchanged.
        assertEquals("https://x.nl", maskIcalUrl("https://x.nl"))
        // The platform is "Magister" with a capital M, yet it counts as linked for "magister"; a
        // null state is never linked.
        val magister = RosterStateDto(rosterPlatform = "Magister", magisterHtmlUpload = true)
        assertTrue(isLinked(magister, "magister"))
        assertFalse(isLinked(magister, "zermelo"))
        assertFalse(isLinked(null, "zermelo"))
    }
}
