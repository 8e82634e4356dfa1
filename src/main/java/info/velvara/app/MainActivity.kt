/*
 * Hosts the Compose root and turns launch and new intents into app actions: auth-code links are
 * exchanged on the container's scope, open links and url or path extras become a pending route,
 * and web links open in a browser tab. The splash stays up while the shared session state is
 * Loading, and start and resume are passed on to the container.
 */
package info.velvara.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import info.velvara.app.data.api.ApiException
import info.velvara.app.data.auth.SessionState
import info.velvara.app.platform.browser.CustomTabsHelper
import info.velvara.app.platform.deeplink.DeepLinkResult
import info.velvara.app.platform.deeplink.DeepLinks
import info.velvara.app.ui.navigation.VelvaraRoot
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Installed before super.onCreate, as the splash-screen library requires.
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val container = (application as VelvaraApp).container
        splashScreen.setKeepOnScreenCondition {
            container.sessionState.value is SessionState.Loading
        }
        setContent {
            VelvaraRoot(container = container)
        }
        // Only on a fresh launch, so recreation does not handle the same intent again, such as
        // exchanging an auth code twice.
        if (savedInstanceState == null) {
            handleDeepLink(intent)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later intent reads then return this intent instead of the launch one.
        setIntent(intent)
        handleDeepLink(intent)
    }

    override fun onStart() {
        super.onStart()
        (application as? VelvaraApp)?.container?.reconnectSocket()
    }

    override fun onResume() {
        super.onResume()
        (application as? VelvaraApp)?.container?.onResume()
    }

    private fun handleDeepLink(intent: Intent?) {
        val container = (application as VelvaraApp).container
        when (val result = DeepLinks.parse(intent?.data)) {
            is DeepLinkResult.AuthCode -> container.appScope.launch {
                try {
                    container.auth.exchangeMobileCode(result.code)
                } catch (error: ApiException) {
                    // A second factor shows its own step, with no error text (as LoginViewModel.signIn).
                    container.setBrowserAuthMessage(error.message.takeUnless { error is ApiException.MfaRequired })
                } catch (error: CancellationException) {
                    // Rethrown so cancellation is not reported as a login failure by the catch-all
                    // below.
                    throw error
                } catch (error: Throwable) {
                    container.setBrowserAuthMessage(error.message ?: "Inloggen via de browser is mislukt.")
                }
            }
            is DeepLinkResult.Open -> container.setPendingDeepLink(result.route)
            is DeepLinkResult.Web -> CustomTabsHelper.openPath(this, result.path)
            DeepLinkResult.Ignore -> Unit
        }

        // Een `url`- of `path`-extra wordt naar een in-app route vertaald, met "today" als terugval.
        val extraUrl = intent?.getStringExtra("url") ?: intent?.getStringExtra("path")
        // Handled after the data link, so when both exist the extra's route wins; a Web or Ignore
        // result falls back to today.
        if (extraUrl != null) {
            val open = (DeepLinks.routeForPath(extraUrl) as? DeepLinkResult.Open)?.route ?: "today"
            container.setPendingDeepLink(open)
        }
    }
}
