/*
 * Shows a dismissible notice as a lazy-list item, error-toned when state.noticeError is set and
 * success-toned otherwise.
 */
package info.velvara.app.ui.prikbord

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import info.velvara.app.ui.components.BannerTone
import info.velvara.app.ui.components.InlineBanner

@Composable
internal fun LazyItemScope.NoticeBannerItem(notice: String, viewModel: PrikbordViewModel, state: PrikbordUiState) {
    // The dismiss lambda is remembered per view model, so recompositions reuse it, and it calls
    // dismissNotice.
    InlineBanner(
        notice,
        tone = if (state.noticeError) BannerTone.ERROR else BannerTone.SUCCESS,
        onDismiss = remember(viewModel) { { viewModel.dismissNotice() } },
    )
}
