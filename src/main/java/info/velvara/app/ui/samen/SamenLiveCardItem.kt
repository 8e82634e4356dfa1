/*
 * Draws LiveCard inside a lazy list item, handing it the current screen state and the onOpenDm
 * callback unchanged.
 */
package info.velvara.app.ui.samen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** The SamenScreen `item {}` block for [LiveCard]. */
class SamenLiveCardItem(
    private val onOpenDm: (String) -> Unit,
    private val state: State<SamenUiState>,
) {
    /**
     * Reading state.value during composition makes this item recompose whenever that state
     * changes.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) { LiveCard(state.value, onOpenDm) }
}
