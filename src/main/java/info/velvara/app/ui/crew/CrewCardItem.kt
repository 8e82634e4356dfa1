/*
 * Wraps the crew card body in a TCard so it can serve as a lazy list item, passing every argument
 * through unchanged.
 */
package info.velvara.app.ui.crew

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import info.velvara.app.data.api.dto.CrewSummaryDto
import info.velvara.app.ui.components.TCard

@Composable
internal fun LazyItemScope.CrewCardItem(
    crew: CrewSummaryDto,
    state: State<CrewUiState>,
    renameValue: MutableState<String>,
    showRename: MutableState<Boolean>,
    confirmLeave: MutableState<Boolean>,
) {
    TCard {
        // The state holders are passed by reference, so the card's buttons write to the caller's
        // states.
        CrewCardContent(crew, state, renameValue, showRename, confirmLeave)
    }
}
