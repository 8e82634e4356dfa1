/*
 * Wraps the create-crew form in a TCard so it can be a lazy list item, passing the view model and
 * shared state straight through; the LazyItemScope argument is unused.
 */
package info.velvara.app.ui.crew

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import info.velvara.app.ui.components.TCard

internal class CreateCrewCardItem(
    private val viewModel: CrewViewModel,
    private val name: MutableState<String>,
    private val showCreate: MutableState<Boolean>,
    private val state: State<CrewUiState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The card content's receiver is passed on as the ColumnScope the form expects.
        TCard(content = { CreateCrewCardContent(viewModel, name, showCreate, state)(this) })
    }
}
