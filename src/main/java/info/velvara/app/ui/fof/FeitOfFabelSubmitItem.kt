package info.velvara.app.ui.fof

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import info.velvara.app.ui.components.TCard

/**
 * Submit card of the Feit/Fabel list. The card is only clickable while the submit form is closed.
 */
@Composable
internal fun LazyItemScope.FeitOfFabelSubmitItem(
    viewModel: FeitOfFabelViewModel,
    state: State<FofUiState>,
) {
    // Passes no click handler while the submit form is open; otherwise a click opens it.
    TCard(onClick = if (state.value.submitOpen) null else viewModel::openSubmit) {
        FeitOfFabelCardContent(viewModel, state)
    }
}
