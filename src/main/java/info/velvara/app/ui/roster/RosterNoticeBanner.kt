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
    operator fun invoke(scope: LazyItemScope) {
        // Tone is read from state on every composition, so it follows isError. An error offers
        // "Opnieuw"; a success notice can only be closed.
        val tone = if (state.value.isError) BannerTone.ERROR else BannerTone.SUCCESS
        InlineBanner(
            message = text,
            tone = tone,
            onRetry = if (state.value.isError) viewModel::retry else null,
            onDismiss = if (state.value.isError) null else viewModel::dismissNotice,
        )
    }
}
