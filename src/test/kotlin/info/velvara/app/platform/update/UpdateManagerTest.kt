/*
 * Exercises the update flow of container.updates against a MockWebServer. A check reads
 * version.json and leaves the state at UpToDate, Available or Error. installUpdate downloads the
 * APK through Downloading, checks its SHA-256 and size, and ends in Ready with an installer
 * launch, or in NeedsPermission when installs from unknown sources are not allowed. Tests change
 * what the server answers by editing the routes map between steps, and they follow the state flow
 * through await.
 */
package info.velvara.app.platform.update

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import info.velvara.app.container
import info.velvara.app.json
import info.velvara.app.startTestServer
import info.velvara.app.waitUntil
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Checking for an update, then download, hash check and install. */
@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * 200,000 bytes built by a fixed formula serve as the APK, so their digest and length are
     * known up front.
     */
    private val apk = ByteArray(200_000) { (it % 251).toByte() }
    /**
     * The lowercase hex of the SHA-256 has 64 characters, the form that version.json offers.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private val routes = mutableMapOf("/downloads/velvara.apk" to MockResponse().setBody(Buffer().write(apk)))
    private lateinit var server: MockWebServer
    /**
     * This is a getter, so container is read on each use instead of once when the test class is
     * built.
     */
    private val updates get() = container.updates

    @Before fun setUp() {
        server = startTestServer(routes)
        // FileProvider keeps the roots of the first app it served in a static cache; each test has its own cache dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
    @After fun tearDown() = server.shutdown()

    /**
     * The defaults give the true hash and size, so a test that overrides only one of them gets a
     * single mismatch.
     */
    private fun offer(code: Int, sha256: String = sha, size: Int = apk.size) {
        routes["/downloads/version.json"] = json(
            """{"versionCode":$code,"versionName":"2.1","apkUrl":"/downloads/velvara.apk","sha256":"$sha256","sizeBytes":$size}""",
        )
        recheck()
    }

    private fun recheck() {
        // The loop that follows calls check(true) again only while the state still reads Idle,
        // because run returns false after each call. It stops as soon as any other state shows.
        updates.dismiss()
        // A check is dropped while the previous one still holds its lock, so ask again until one starts.
        waitUntil { updates.state.value != UpdateState.Idle || run { updates.check(true); false } }
    }

    /**
     * Suspends until the state flow emits a value matching done and returns that state, or throws
     * withTimeout's TimeoutCancellationException after 15 seconds.
     */
    private fun await(done: (UpdateState) -> Boolean) = runBlocking { withTimeout(15_000) { updates.state.first(done) } }

    @Test
    fun manualCheckTellsNewerSameOrFailed() {
        offer(14)
        await { it == UpdateState.UpToDate }
        offer(15)
        assertEquals(15, (await { it is UpdateState.Available } as UpdateState.Available).info.versionCode)
        // A 500 reply to version.json surfaces as an Error whose message names the status code.
        routes["/downloads/version.json"] = MockResponse().setResponseCode(500)
        recheck()
        assertEquals("Server gaf 500", (await { it is UpdateState.Error } as UpdateState.Error).message)
    }

    @Test
    fun verifiedDownloadOpensTheInstaller() {
        // Allowing unknown-source installs lets a verified download go on to launch the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        offer(15)
        await { it is UpdateState.Available }
        updates.installUpdate()
        val ready = await { it is UpdateState.Ready } as UpdateState.Ready
        assertArrayEquals(apk, ready.file.readBytes())
        // The installer may start after Ready is seen, so the test waits for the started activity.
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The content URI comes from the app's FileProvider, which is why setUp clears its static
        // root cache.
        assertEquals("info.velvara.app.fileprovider", installer.data?.authority)
    }

    @Test
    fun corruptOrShortDownloadFailsAndInstallingFirstNeedsPermission() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Each case pairs a bad offer with its expected message. The first offers a wrong hash.
        // The second promises 200,001 bytes while only 200,000 arrive.
        for ((offered, message) in listOf(
            { offer(15, sha256 = "0".repeat(64)) } to "De download is beschadigd (controlegetal klopt niet).",
            { offer(15, size = apk.size + 1) } to "De download is niet compleet.",
        )) {
            offered()
            await { it is UpdateState.Available }
            updates.installUpdate()
            assertEquals(message, (await { it is UpdateState.Error } as UpdateState.Error).message)
        }

        // With installs disallowed, the flow ends in NeedsPermission and opens the
        // unknown-app-sources settings screen.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        offer(15)
        await { it is UpdateState.Available }
        updates.installUpdate()
        await { it is UpdateState.NeedsPermission }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun aCancelledDownloadStaysCancelledWhenItsLastReadReturns() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Sending 20,000 bytes every 500 ms spreads the 200,000 bytes over about ten blocks,
        // roughly five seconds, which leaves time to cancel in the middle.
        routes["/downloads/velvara.apk"] = MockResponse().setBody(Buffer().write(apk)).throttleBody(20_000, 500, TimeUnit.MILLISECONDS)
        offer(15)
        await { it is UpdateState.Available }
        updates.installUpdate()
        // Progress above zero means some bytes have already been read when the cancel comes.
        await { it is UpdateState.Downloading && (it.progress ?: 0f) > 0f }
        // Cancelled while the download waits in a read for the next throttled block, which returns after the cancel.
        Thread.sleep(200)
        updates.cancelDownload()
        // After the pending read has returned, the state must have gone back to Available, with no
        // Ready or Error written over it.
        Thread.sleep(1_000)
        assertTrue(updates.state.value is UpdateState.Available)
    }
}
