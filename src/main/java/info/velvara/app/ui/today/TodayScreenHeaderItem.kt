package info.velvara.app.ui.today

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** LazyColumn item lambda for the header row. */
internal fun todayScreenHeaderItem(
    onOpenProfile: () -> Unit,
    onOpenNotifications: () -> Unit,
    state: State<TodayUiState>,
): @Composable LazyItemScope.() -> Unit = {
    TodayHeader(
        state = state.value,
        onOpenProfile = onOpenProfile,
        onOpenNotifications = onOpenNotifications,
    )
}
