/*
 * Shows a fixed message as a lazy-list item in error tone, passing InlineBanner no retry or
 * dismiss action.
 */
package info.velvara.app.ui.roster

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import info.velvara.app.ui.components.BannerTone
import info.velvara.app.ui.components.InlineBanner

internal class RosterErrorBanner(
    private val text: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        InlineBanner(
            message = text,
            tone = BannerTone.ERROR,
        )
    }
}
