package info.velvara.app.ui.today

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** LazyColumn item lambda for the status strip. */
internal fun todayScreenStatusItem(
    onOpenActivity: () -> Unit,
    state: State<TodayUiState>,
): @Composable LazyItemScope.() -> Unit = {
    StatusStrip(
        state = state.value,
        onOpenActivity = onOpenActivity,
    )
}
