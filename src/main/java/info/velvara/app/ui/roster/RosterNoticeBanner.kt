package info.velvara.app.ui.roster

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import info.velvara.app.ui.components.BannerTone
import info.velvara.app.ui.components.InlineBanner

internal class RosterNoticeBanner(
    private val text: String,
    private val viewModel: RosterViewModel,
    private val state: State<RosterUiState>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Tone is read from state on every composition, so it follows isError. onRetry is
        // passed for both tones.
        val tone = if (state.value.isError) BannerTone.ERROR else BannerTone.SUCCESS
        InlineBanner(
            message = text,
            tone = tone,
            onRetry = viewModel::retry,
        )
    }
}
