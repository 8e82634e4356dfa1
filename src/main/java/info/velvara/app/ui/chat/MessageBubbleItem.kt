/*
 * Renders one chat bubble as a lazy list item, passing the current screen title from the shared
 * state.
 */
package info.velvara.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** Een bericht-kaart: bubbel-logica staat in [MessageBubble]. */
internal class MessageBubbleItem(
    private val bubble: ChatBubble,
    private val onOpenProfile: (String) -> Unit,
    private val state: State<ChatUiState>,
) {
    @Composable
    fun LazyItemScope.Render() {
        val ui = state.value
        // A profile tap passes the sender's email, else its userId; with both null the callback is
        // not invoked.
        MessageBubble(
            bubble,
            ui.title,
            {
                (bubble.dto.email ?: bubble.dto.userId)?.let(onOpenProfile)
            },
        )
    }
}
