package info.velvara.app.ui.today

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import info.velvara.app.ui.components.OfflineBanner

/** LazyColumn item lambda for the offline banner. */
internal fun todayScreenOfflineBannerItem(
    viewModel: TodayViewModel,
): @Composable LazyItemScope.() -> Unit = {
    OfflineBanner(onRetry = { viewModel.refresh() })
}
