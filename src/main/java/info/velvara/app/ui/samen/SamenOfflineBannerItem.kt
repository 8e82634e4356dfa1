package info.velvara.app.ui.samen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import info.velvara.app.ui.components.OfflineBanner

/** Lazy-list item: the offline banner with a retry that refreshes the view model. */
private class SamenOfflineBannerItem(private val viewModel: SamenViewModel) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Remembered per viewModel so the retry lambda is not rebuilt on every recomposition.
        OfflineBanner(onRetry = remember(viewModel) { { viewModel.refresh() } })
    }
}
