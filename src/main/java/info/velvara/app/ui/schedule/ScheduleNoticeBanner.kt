package info.velvara.app.ui.schedule

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import info.velvara.app.ui.components.BannerTone
import info.velvara.app.ui.components.InlineBanner

/** A one-shot notice from the view model, shown as a banner; dismissing it clears the notice. */
internal class ScheduleNoticeBanner(
  private val notice: String,
  private val viewModel: ScheduleViewModel,
  private val state: State<ScheduleUiState>,
) {
  @Composable
  fun LazyItemScope.Content() {
    // The tone is read from state on each composition, but the message is fixed when this item is
    // built. remember keeps one onDismiss reference unless viewModel changes.
    InlineBanner(
      message = notice,
      tone = if (state.value.noticeError) BannerTone.ERROR else BannerTone.SUCCESS,
      onDismiss = remember(viewModel) { viewModel::clearNotice },
    )
  }
}
