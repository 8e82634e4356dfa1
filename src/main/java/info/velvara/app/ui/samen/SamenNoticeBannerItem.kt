/*
 * Shows a dismissible notice banner whose tone follows the state's error flag and whose dismiss
 * action goes to the view model.
 */
package info.velvara.app.ui.samen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import info.velvara.app.ui.components.BannerTone
import info.velvara.app.ui.components.InlineBanner

/** Lazy-list item: a feedback notice banner that can be dismissed. */
private class SamenNoticeBannerItem(
    private val message: String,
    private val viewModel: SamenViewModel,
    private val state: State<SamenUiState>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // For example, noticeError true gives ERROR and false gives SUCCESS; the dismiss reference
        // is remembered per view model, so recompositions keep the same callback.
        InlineBanner(
            message = message,
            tone = if (state.value.noticeError) BannerTone.ERROR else BannerTone.SUCCESS,
            onDismiss = remember(viewModel) { viewModel::dismissNotice },
        )
    }
}
