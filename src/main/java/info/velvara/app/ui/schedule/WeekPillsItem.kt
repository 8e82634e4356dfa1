/*
 * Renders the week's day pills as a lazy list item, wiring date selection and the special-day
 * check to the view model.
 */
package info.velvara.app.ui.schedule

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class WeekPillsItem(
    private val viewModel: ScheduleViewModel,
    private val state: State<ScheduleUiState>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val uiState = state.value
        // Both bound references are remembered per view model, so WeekPills receives stable
        // callbacks across recompositions.
        val onSelectNow = remember(viewModel) { viewModel::selectDate }
        val hasSpecialNow = remember(viewModel) { viewModel::hasSpecial }
        WeekPills(uiState, onSelectNow, hasSpecialNow)
    }
}
