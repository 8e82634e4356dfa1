/*
 * Passes the state and the alarm callback unchanged to MorningCard.
 */
package info.velvara.app.ui.today

import androidx.compose.runtime.Composable

@Composable
internal fun MorningCardItem(state: TodayUiState, onOpenAlarm: () -> Unit) {
    MorningCard(state, onOpenAlarm)
}
