package info.velvara.app.ui.today

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** LazyColumn item lambda for the sync line. */
internal fun todayScreenSyncLineItem(
    state: State<TodayUiState>,
): @Composable LazyItemScope.() -> Unit = {
    SyncLine(state.value)
}
