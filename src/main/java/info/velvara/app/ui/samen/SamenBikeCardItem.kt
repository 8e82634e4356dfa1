package info.velvara.app.ui.samen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** The SamenScreen `item {}` block for [BikeCard]; its invite action opens the invite dialog, its sync action syncs. */
class SamenBikeCardItem(
    private val onOpenDm: (String) -> Unit,
    private val viewModel: SamenViewModel,
    private val state: State<SamenUiState>,
    private val showInvite: MutableState<Boolean>,
) {
    /**
     * Reading state.value here subscribes this item to state, so BikeCard recomposes on every
     * change; the invite action only sets showInvite.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) { BikeCard(state.value, onOpenDm, { showInvite.value = true }, SamenSyncBikeAction(viewModel)) }
}
