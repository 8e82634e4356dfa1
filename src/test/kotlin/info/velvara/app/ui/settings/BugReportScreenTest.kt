/*
 * Tests for bug reports at three levels: the screen, BugReportViewModel, and
 * `container.users.bugReport`. The first test uses a picker that returns a PNG written to the
 * cache directory. It checks that a short description is refused, then that the multipart body
 * holds the text, the cached user's name and email, and a JPEG part. The other two tests check the
 * 2 MiB screenshot limit and a file name with an unknown type.
 */
package info.velvara.app.ui.settings

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import info.velvara.app.container
import info.velvara.app.data.api.dto.UserDto
import info.velvara.app.json
import info.velvara.app.startTestServer
import info.velvara.app.ui.AnsweringPickers
import info.velvara.app.ui.await
import info.velvara.app.ui.awaitRequest
import info.velvara.app.ui.click
import info.velvara.app.ui.composeRule
import info.velvara.app.ui.navigation.BugReportRoute
import info.velvara.app.ui.theme.VelvaraTheme
import java.io.File
import kotlinx.coroutines.runBlocking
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
import org.robolectric.annotation.GraphicsMode

/** Report a bug with a screenshot. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BugReportScreenTest {
    @get:Rule val rule = composeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var server: MockWebServer

    @After fun stop() = server.shutdown()

    @Test
    fun sendsTheReportWithItsScreenshot() {
        server = startTestServer(mapOf("POST /api/bug-report" to json("{}")))
        // The cached user supplies the name and email that the body must contain.
        container.auth.updateCached(UserDto(email = "pim@school.nl", naam = "Pim"))
        val shot = Uri.fromFile(File(app.cacheDir, "shot.png").apply {
            // The picked file is a 2400×1200 PNG, but the body must carry it as "screenshot.jpg"
            // with type image/jpeg.
            outputStream().use { Bitmap.createBitmap(2400, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        })
        rule.setContent {
            AnsweringPickers({ shot }) {
                VelvaraTheme {
                    val nav = rememberNavController()
                    NavHost(nav, "bug-report") { composable("bug-report") { BugReportRoute(container, nav)(this, it) } }
                }
            }
        }
        // The first editable field is the description.
        val description = rule.onAllNodes(hasSetTextAction())[0]
        // Ten characters with spaces, but only five once trimmed, so it must fail the 10-character
        // minimum.
        description.performTextReplacement("  kapot   ")
        rule.click("Versturen")
        rule.await("Beschrijf je probleem in minimaal 10 tekens.")
        description.performTextReplacement("De app loopt vast bij het rooster.")
        rule.click("Kiezen")
        // "Wijzigen" replaces "Kiezen" once a screenshot is attached.
        rule.await("Wijzigen")
        rule.click("Versturen")
        rule.await("Bedankt! Je bugmelding is verzonden.")
        val body = server.awaitRequest("POST /api/bug-report").body.readUtf8()
        for (part in listOf("De app loopt vast bij het rooster.", "Pim", "pim@school.nl", "filename=\"screenshot.jpg\"", "image/jpeg")) {
            assertTrue(part, body.contains(part))
        }
        // After sending, the button reads "Kiezen" again, so the screenshot is cleared.
        rule.await("Kiezen")
    }

    @Test
    fun screenshotsOverTwoMegabytesAreRefused() {
        server = startTestServer()
        val vm = BugReportViewModel(container.users, container.auth)
        // Exactly 2 MiB (2,097,152 bytes) is accepted; one byte more is refused, and the accepted
        // screenshot stays in the state.
        assertTrue(vm.setScreenshot(ByteArray(2 * 1024 * 1024)))
        assertFalse(vm.setScreenshot(ByteArray(2 * 1024 * 1024 + 1)))
        assertEquals(2 * 1024 * 1024, vm.state.value.screenshot?.size)
        assertEquals("De screenshot is groter dan 2 MB. Kies een kleinere afbeelding.", vm.state.value.notice)
    }

    @Test
    fun aScreenshotOfUnknownTypeIsStillSent() {
        server = startTestServer(mapOf("POST /api/bug-report" to json("{}")))
        // The null arguments leave the name, the email and the type unset, yet the part keeps the
        // given file name "shot.bin".
        val sent = runBlocking { container.users.bugReport("De app loopt vast bij het rooster.", null, null, byteArrayOf(1, 2, 3), "shot.bin", null) }
        assertEquals("Bedankt! Je bugmelding is verzonden.", sent)
        assertTrue(server.awaitRequest("POST /api/bug-report").body.readUtf8().contains("filename=\"shot.bin\""))
    }
}
