/*
 * Launches the main activity under Robolectric with native graphics, waits for the session to
 * leave Loading, and signs in through the login form when an email is given. It then lets the
 * screen settle, draws the window's decor view into a bitmap and saves it as a PNG. The two rules
 * depend on their order: the base URL property has to be in place before the compose rule starts
 * the activity.
 */
package info.velvara.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import info.velvara.app.data.auth.SessionState
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * tools/run-app.sh: MainActivity against the server at velvara.baseUrl (default the stand-in on
 * 127.0.0.1:8787); signs in with velvara.email/velvara.password when given, then writes a PNG of
 * the screen to velvara.screenshot (default target/app-screen.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h820dp-xhdpi")
class AppScreenshotTest {
    /**
     * Order 0 makes this run before the order-1 compose rule launches MainActivity. A URL already
     * passed on the command line is kept, and a blank value counts as unset.
     */
    @get:Rule(order = 0) val baseUrl = object : ExternalResource() {
        override fun before() {
            if (System.getProperty("velvara.baseUrl").isNullOrBlank()) System.setProperty("velvara.baseUrl", "http://127.0.0.1:8787/")
        }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun writesAPictureOfTheScreen() {
        val container = (rule.activity.application as VelvaraApp).container
        // waitUntil runs the main looper while it polls and fails with "timed out" after 15 s.
        waitUntil(15_000) { container.sessionState.value !is SessionState.Loading }
        val email = System.getProperty("velvara.email")
        // Sign-in is only tried from LoggedOut, so an already signed-in session or an MFA state is
        // photographed as it is.
        if (!email.isNullOrBlank() && container.sessionState.value == SessionState.LoggedOut) {
            rule.waitForIdle()
            // Relies on the screen's order of text fields: the first gets the email and the second
            // the password. A missing password is typed as an empty string.
            rule.onAllNodes(hasSetTextAction())[0].performTextInput(email)
            rule.onAllNodes(hasSetTextAction())[1].performTextInput(System.getProperty("velvara.password").orEmpty())
            rule.onNodeWithText("Inloggen").performClick()
            waitUntil(15_000) { container.sessionState.value is SessionState.LoggedIn }
        }
        // Let the screen load its data before the picture is taken.
        repeat(20) { Thread.sleep(100); rule.waitForIdle() }
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File(System.getProperty("velvara.screenshot") ?: "target/app-screen.png").absoluteFile
        out.parentFile?.mkdirs()
        // PNG is lossless, so the quality argument of 100 has no effect.
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to $out")
        // Only checks that the file has content, not what the picture shows.
        assertTrue(out.length() > 0)
    }
}
