package info.velvara.app.platform.browser

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

/**
 * Opent een URL in een Custom Tab. Een URL zonder `http`-prefix wordt achter het basisdomein
 * gezet; fouten bij het openen worden genegeerd.
 */
object CustomTabsHelper {
    fun open(context: Context, url: String) {
        // Any URL starting with http, including https, passes unchanged; other input is appended
        // as is, so it needs its own leading slash.
        val targetUrl = if (url.startsWith("http")) url else "$BASE$url"
        runCatching {
            CustomTabsIntent.Builder()
                .setShowTitle(true)
                .setUrlBarHidingEnabled(true)
                .build()
                .launchUrl(context, Uri.parse(targetUrl))
        }
    }

    /** Open een pad onder het basisdomein. */
    fun openPath(context: Context, path: String) {
        open(context, "$BASE${if (path.startsWith("/")) path else "/$path"}")
    }

    /** Opent de mobiele inlogpagina. */
    fun login(context: Context) {
        open(context, "$BASE/login?mobile=1")
    }

    private const val BASE = "https://schedule.example"
}
