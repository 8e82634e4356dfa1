/*
 * Feeds HomeworkCard just the today and next homework counts from the state, plus its open
 * callback.
 */
package info.velvara.app.ui.today

import androidx.compose.runtime.Composable

@Composable
internal fun HomeworkCardItem(
    state: TodayUiState,
    onOpenHomework: () -> Unit,
) {
    HomeworkCard(
        todayCount = state.todayHomeworkCount,
        nextCount = state.nextHomeworkCount,
        onOpen = onOpenHomework,
    )
}
