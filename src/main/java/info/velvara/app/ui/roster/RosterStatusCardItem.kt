package info.velvara.app.ui.roster

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import info.velvara.app.di.AppContainer

internal class RosterStatusCardItem(
    private val container: AppContainer,
    private val state: State<RosterUiState>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Reading state.value here makes this card recompose whenever the roster in the UI state
        // changes.
        RosterStatusCard(roster = state.value.roster, container = container)
    }
}
