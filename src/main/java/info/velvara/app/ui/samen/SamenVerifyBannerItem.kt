/*
 * Shows a warning banner asking the user to verify their school, with an action that opens the
 * dashboard path through CustomTabsHelper.
 */
package info.velvara.app.ui.samen

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import info.velvara.app.platform.browser.CustomTabsHelper
import info.velvara.app.ui.components.BannerTone
import info.velvara.app.ui.components.InlineBanner

/** Lazy-list item: the "verifieer je school" banner, whose action opens the dashboard. */
internal class SamenVerifyBannerItem(private val context: Context) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Remembered per context, so a new lambda is built only when the context changes; the
        // relative path is passed to openPath unchanged.
        val openWeb = remember(context) { { CustomTabsHelper.openPath(context, "/dashboard") } }
        InlineBanner(
            message = "Verifieer je school om crews, chat en het prikbord te gebruiken.",
            tone = BannerTone.WARNING,
            actionLabel = "Verifieer je school",
            onAction = openWeb,
        )
    }
}
