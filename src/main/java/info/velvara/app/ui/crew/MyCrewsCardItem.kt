/*
 * Wraps MyCrewsCardContent in a TCard as a lazy list item, forwarding the crew state, the view
 * model and both form-visibility flags; the LazyItemScope argument is unused.
 */
package info.velvara.app.ui.crew

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import info.velvara.app.ui.components.TCard

internal class MyCrewsCardItem(
    private val state: State<CrewUiState>,
    private val viewModel: CrewViewModel,
    private val showCreate: MutableState<Boolean>,
    private val showJoin: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        TCard(content = { MyCrewsCardContent(state, viewModel, showCreate, showJoin)(this) })
    }
}
