package info.velvara.app.ui.today

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** LazyColumn item lambda for the hero card. */
internal fun todayScreenHeroItem(
    onOpenSchedule: () -> Unit,
    onOpenSamen: () -> Unit,
    onOpenPack: () -> Unit,
    onOpenRoster: () -> Unit,
    state: State<TodayUiState>,
): @Composable LazyItemScope.() -> Unit = {
    HeroCard(
        state = state.value,
        onOpenSchedule = onOpenSchedule,
        onOpenSamen = onOpenSamen,
        onOpenPack = onOpenPack,
        onOpenRoster = onOpenRoster,
    )
}
