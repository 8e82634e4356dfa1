/*
 * Immutable screen state for one chat: header text, conversation target, shown bubbles, composer
 * draft with optional attachment, lock and socket status, and a notice; getters derive flags from
 * these fields.
 */
package info.velvara.app.ui.chat

import info.velvara.app.data.api.dto.AttachmentDto
import info.velvara.app.data.repo.SocketState

data class ChatUiState(
    val loading: Boolean = true,
    val title: String = "Chat",
    val subtitle: String = "",
    val crewId: String? = null,
    val peerEmail: String? = null,
    val myEmail: String? = null,
    val messages: List<ChatBubble> = emptyList(),
    val input: String = "",
    val sending: Boolean = false,
    val uploading: Boolean = false,
    val attachment: AttachmentDto? = null,
    val locked: Boolean = false,
    val lockMessage: String? = null,
    val socketState: SocketState = SocketState.DISCONNECTED,
    val notice: String? = null,
    val noticeError: Boolean = false,
) {
    /**
     * A direct message is inferred only from peerEmail being set; crewId is not consulted.
     */
    val isDm: Boolean get() = peerEmail != null
    val canCompose: Boolean get() = !locked && !sending && !uploading
    /**
     * Example: input "  " without attachment gives false, while blank input with an attachment
     * gives true if canCompose holds.
     */
    val canSend: Boolean
        get() = canCompose && (input.isNotBlank() || attachment != null)
}
