package info.velvara.app.ui.crew

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Body of the "Jouw crews" card: the crew list with its switch rows and the create/join toggles. */
internal class MyCrewsCardContent(
    private val state: State<CrewUiState>,
    private val viewModel: CrewViewModel,
    private val showCreate: MutableState<Boolean>,
    private val showJoin: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        scope.CrewManageColumnContent(state, viewModel, showCreate, showJoin)
    }
}
