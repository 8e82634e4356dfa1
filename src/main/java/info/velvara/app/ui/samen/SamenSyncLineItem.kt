package info.velvara.app.ui.samen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** Lazy-list item: the sync line for the current state. */
internal class SamenSyncLineItem(private val state: State<SamenUiState>) {
    /**
     * Reading state.value here makes the item recompose whenever the UI state changes.
     */
    @Composable
    operator fun LazyItemScope.invoke() = SamenSyncLine(state.value)
}
