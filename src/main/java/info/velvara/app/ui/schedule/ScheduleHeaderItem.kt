/*
 * Renders the schedule header as a lazy list item, passing it the current UI state, a profile
 * callback, a create-report callback and a jump-to-today callback.
 */
package info.velvara.app.ui.schedule

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class ScheduleHeaderItem(
    private val onOpenProfile: () -> Unit,
    private val state: State<ScheduleUiState>,
    private val viewModel: ScheduleViewModel,
    private val showReport: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val uiState = state.value
        val onCreateReportNow =
            remember(state, viewModel) {
                {
                    // state.value is read at tap time, not from the uiState captured at
                    // composition. If another day is shown, the view switches to today before the
                    // report sheet is opened.
                    if (!state.value.isToday) viewModel.goToday()
                    showReport.value = true
                }
            }
        // A bound reference inside remember gives the header the same callback until viewModel
        // changes.
        val onTodayNow = remember(viewModel) { viewModel::goToday }
        ScheduleHeader(uiState, onOpenProfile, onCreateReportNow, onTodayNow)
    }
}
