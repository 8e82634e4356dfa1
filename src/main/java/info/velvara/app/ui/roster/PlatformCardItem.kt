package info.velvara.app.ui.roster

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class PlatformCardItem(
    private val platformInfo: PlatformInfo,
    private val onOpenPlatform: (String) -> Unit,
    private val state: State<RosterUiState>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // isLinked is read from state again on each recomposition. A click passes this card's
        // platform id to onOpenPlatform.
        PlatformCard(
            platformInfo = platformInfo,
            isLinked = isLinked(state.value.roster, platformInfo.id),
            onClick = { onOpenPlatform(platformInfo.id) },
        )
    }
}
