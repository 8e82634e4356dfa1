package info.velvara.app.ui.samen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** The SamenScreen `item {}` block for [ChatPreviewCard]; opens the chat of the active crew. */
class SamenChatPreviewItem(
    private val onOpenChat: (String) -> Unit,
    private val state: State<SamenUiState>,
) {
    /**
     * activeCrewId is read when the card is clicked, not at composition; a null id is passed on as
     * an empty string.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) { ChatPreviewCard(state.value) { onOpenChat(state.value.activeCrewId ?: "") } }
}
