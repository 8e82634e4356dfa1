/*
 * Runs the About screen and the update dialog host side by side, with a mock server serving a
 * version manifest and an APK body. offer writes the manifest for a given version code. Its
 * checksum and size are computed from the same bytes the server serves, so the download can
 * complete. The tests cover a manual check that finds no newer version, a mandatory offer, and a
 * download followed by an install intent.
 */
package info.velvara.app.ui.update

import android.app.Application
import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.onAllNodesWithText
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import info.velvara.app.container
import info.velvara.app.json
import info.velvara.app.startTestServer
import info.velvara.app.ui.await
import info.velvara.app.ui.click
import info.velvara.app.ui.composeRule
import info.velvara.app.ui.navigation.AboutRoute
import info.velvara.app.ui.theme.VelvaraTheme
import info.velvara.app.waitUntil
import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Checking, downloading and installing an update from the About screen's dialog. */
@RunWith(RobolectricTestRunner::class)
class UpdateDialogTest {
    @get:Rule val rule = composeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * 300,000 bytes cycling through 0 to 6, served as the APK body.
     */
    private val apk = ByteArray(300_000) { (it % 7).toByte() }
    private val routes = mutableMapOf("/downloads/velvara.apk" to MockResponse().setBody(Buffer().write(apk)))
    private lateinit var server: MockWebServer

    @After fun stop() = server.shutdown()

    private fun offer(code: Int, mandatory: Boolean = false) {
        // Hex of the SHA-256 digest, two lowercase digits per byte, so byte 10 becomes "0a".
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        // Replaced on each call, so a test can offer a newer version after start.
        routes["/downloads/version.json"] = json(
            """{"versionCode":$code,"versionName":"2.1","apkUrl":"/downloads/velvara.apk","sha256":"$sha","sizeBytes":${apk.size},"notes":"Sneller rooster.","mandatory":$mandatory}""",
        )
    }

    private fun start() {
        server = startTestServer(routes)
        rule.setContent {
            VelvaraTheme {
                Column {
                    val nav = rememberNavController()
                    NavHost(nav, "about") { composable("about") { AboutRoute(nav, container)(this, it) } }
                    // UpdateHost sits beside the About route so the dialog opened by About's check
                    // is composed in the same tree.
                    UpdateHost(container)
                }
            }
        }
    }

    @Test
    fun manualCheckSaysUpToDateOrOffersTheNewVersion() {
        // Code 14 matches the build code About shows in the settings test, so this counts as up to
        // date; 15 below is newer.
        offer(14)
        start()
        rule.click("Controleren op updates")
        rule.await("Je hebt al de nieuwste versie")
        rule.click("Sluiten")
        offer(15, mandatory = true)
        rule.click("Controleren op updates")
        rule.await("Versie 2.1 staat voor je klaar.")
        rule.await("Sneller rooster.")
        rule.await("Deze update is nodig om de app te blijven gebruiken.")
        // A mandatory update offers no "Later" button.
        assertEquals(0, rule.onAllNodesWithText("Later").fetchSemanticsNodes().size)
    }

    @Test
    fun downloadThenInstall() {
        // Lets the app request package installs on the shadow package manager, so the install step
        // can go on to launch the installer intent.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        offer(15)
        start()
        rule.click("Controleren op updates")
        rule.await("Nieuwe versie van Velvara")
        rule.click("Downloaden")
        rule.await("Download klaar")
        rule.click("Installeren")
        // The install intent carries the APK MIME type, and the line below checks that its action
        // is VIEW.
        waitUntil { shadowOf(app).peekNextStartedActivity()?.type == "application/vnd.android.package-archive" }
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
    }
}
