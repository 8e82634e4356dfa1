/*
 * Wraps the join-by-code form in a TCard as a lazy list item, forwarding the view model and shared
 * state unchanged; the LazyItemScope argument is unused.
 */
package info.velvara.app.ui.crew

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import info.velvara.app.ui.components.TCard

internal class JoinCrewCardItem(
    private val viewModel: CrewViewModel,
    private val joinCode: MutableState<String>,
    private val showJoin: MutableState<Boolean>,
    private val state: State<CrewUiState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        TCard(content = { JoinCrewCardContent(viewModel, joinCode, showJoin, state)(this) })
    }
}
