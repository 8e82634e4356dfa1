/*
 * Wraps the given text in an error-toned inline banner as a lazy-list item, with no dismiss
 * action.
 */
package info.velvara.app.ui.prikbord

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import info.velvara.app.ui.components.BannerTone
import info.velvara.app.ui.components.InlineBanner

@Composable
internal fun LazyItemScope.ErrorBannerItem(text: String) {
    InlineBanner(text, tone = BannerTone.ERROR)
}
