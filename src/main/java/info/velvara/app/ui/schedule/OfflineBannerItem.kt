/*
 * Renders the offline banner as a lazy list item, with a retry action that reloads the schedule.
 */
package info.velvara.app.ui.schedule

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import info.velvara.app.ui.components.OfflineBanner

internal class OfflineBannerItem(private val viewModel: ScheduleViewModel) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Keying remember on viewModel keeps the same retry lambda across recompositions until the
        // view model changes.
        OfflineBanner(remember(viewModel) { { viewModel.refresh() } })
    }
}
