package info.velvara.app.ui.crew

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import info.velvara.app.platform.browser.CustomTabsHelper
import info.velvara.app.ui.components.BannerTone
import info.velvara.app.ui.components.InlineBanner

/** Shown while the school is not verified; the action opens the dashboard to verify it. */
@Composable
internal fun SchoolVerificationCard(context: Context) {
    val openWeb = remember(context) { { CustomTabsHelper.openPath(context, "/dashboard") } }
    InlineBanner(
        message = "Verifieer je school om crews, chat en het prikbord te gebruiken.",
        tone = BannerTone.WARNING,
        actionLabel = "Verifieer je school",
        onAction = openWeb,
    )
}
