/*
 * Renders the report card as a lazy list item with two actions. One opens the report sheet, and
 * the other prepares a new lesson proposal and then opens it.
 */
package info.velvara.app.ui.schedule

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import java.time.LocalTime

internal class ReportItem(
    private val state: State<ScheduleUiState>,
    private val nowTime: LocalTime,
    private val showReport: MutableState<Boolean>,
    private val proposalSubject: MutableState<String>,
    private val proposalHour: MutableState<Int>,
    private val showProposal: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The first remembered lambda only sets showReport. The second is rebuilt whenever state
        // or nowTime changes.
        ReportCard(
            remember { { showReport.value = true } },
            remember(state, nowTime) {
                {
                    // The subject is cleared so each proposal starts blank. The hour is read from
                    // state.value when tapped; for example, with lessons starting 08:30 (hour 1)
                    // and 09:20 (hour 2) and now at 09:00, hour 2 is chosen, and lessons without a
                    // start are skipped.
                    proposalSubject.value = ""
                    // Pre-select the first lesson that starts after now, falling back to hour 1.
                    proposalHour.value = state.value.lessons.firstOrNull {
                        (it.start?.isAfter(nowTime) == true)
                    }?.hour ?: 1
                    showProposal.value = true
                }
            },
        )
    }
}
