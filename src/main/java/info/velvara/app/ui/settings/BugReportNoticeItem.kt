/*
 * Shows the bug report notice as a dismissible inline banner. The banner's tone follows the UI
 * state, and dismissing it goes back to the view model.
 */
package info.velvara.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import info.velvara.app.ui.components.BannerTone
import info.velvara.app.ui.components.InlineBanner

internal class BugReportNoticeItem(
    private val text: String,
    private val viewModel: BugReportViewModel,
    private val state: State<BugReportUiState>,
) {
    @Composable
    fun LazyItemScope.Content() {
        InlineBanner(
            message = text,
            tone = if (state.value.noticeError) BannerTone.ERROR else BannerTone.SUCCESS,
            onDismiss = remember(viewModel) { BugReportNoticeAction(viewModel) },
        )
    }
}

/** Sluit de melding. */
private class BugReportNoticeAction(
    private val viewModel: BugReportViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.dismissNotice()
}
