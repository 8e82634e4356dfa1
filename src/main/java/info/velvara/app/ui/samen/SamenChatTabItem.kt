/*
 * Shows the Chat tab as a lazy-list item, handing ChatTab the current UI state and passing the DM
 * and crew callbacks through unchanged.
 */
package info.velvara.app.ui.samen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/** Lazy-list item: the Chat tab. */
internal class SamenChatTabItem(
    private val onOpenChat: (String) -> Unit,
    private val state: State<SamenUiState>,
    private val onOpenDm: (String) -> Unit,
    private val onOpenDmList: () -> Unit,
    private val onOpenCrewCreate: () -> Unit,
    private val onOpenCrewJoin: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val uiState = state.value
        // The remembered open callback reads state.value when clicked, not when composed, so it
        // passes the crew id current at that moment; a null id is sent as an empty string.
        ChatTab(
            uiState,
            onOpen = remember(onOpenChat, state) { { onOpenChat(state.value.activeCrewId ?: "") } },
            onOpenDm = onOpenDm,
            onOpenDmList = onOpenDmList,
            onOpenCrewCreate = onOpenCrewCreate,
            onOpenCrewJoin = onOpenCrewJoin,
        )
    }
}
