package info.velvara.app.ui.schedule

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import info.velvara.app.ui.components.OfflineBanner

internal class OfflineBannerItem(private val viewModel: ScheduleViewModel) {
    @Composable
    operator fun invoke(
        p1: LazyItemScope,
        p2: Int,
    ) {
        // The trailing Unit makes the lambda return Unit whatever refresh returns.
        val onRetryNow = remember(viewModel) { { viewModel.refresh(); Unit } }
        OfflineBanner(onRetryNow)
    }
}
