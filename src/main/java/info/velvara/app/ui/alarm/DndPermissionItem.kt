/*
 * Binds the DND card to the settings view model: the card gets the current UI state, toggles go to
 * setDndEnabled, and the access button calls openDndSettings.
 */
package info.velvara.app.ui.alarm

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

private class DndPermissionItem(
    private val viewModel: AlarmSettingsViewModel,
    private val context: Context,
    private val stateDelegate: State<AlarmSettingsUiState>,
) {

    @Composable
    fun LazyItemScope.Item() {
        // Reading the State through the delegate during composition makes Item recompose whenever
        // the UI state changes.
        val state by stateDelegate
        DndCard(
            state = state,
            onToggle = remember(viewModel) { viewModel::setDndEnabled },
            onOpenAccess = remember(context) { { openDndSettings(context) } },
        )
    }
}
