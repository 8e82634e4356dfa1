/*
 * Wraps CrewCard for the today screen, passing the state and both open callbacks through
 * unchanged.
 */
package info.velvara.app.ui.today

import androidx.compose.runtime.Composable

@Composable
internal fun CrewCardItem(state: TodayUiState, onOpenSamen: () -> Unit, onOpenCrew: () -> Unit) {
    CrewCard(state, onOpenSamen, onOpenCrew)
}
