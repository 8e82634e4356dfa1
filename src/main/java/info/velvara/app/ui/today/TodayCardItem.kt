package info.velvara.app.ui.today

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import info.velvara.app.ui.components.TCard

/** Kaart "Jouw dag": datum, dagbalk, volgende les en samen fietsen. */
@Composable
internal fun TodayCardItem(
    state: TodayUiState,
    onOpenSamen: () -> Unit,
    onOpenSchedule: () -> Unit,
) {
    // TodayCardContent extends ColumnScope, so it must sit inside TCard's column content with
    // 14.dp padding.
    TCard(contentPadding = PaddingValues(14.dp)) {
        TodayCardContent(state, onOpenSamen, onOpenSchedule)
    }
}
