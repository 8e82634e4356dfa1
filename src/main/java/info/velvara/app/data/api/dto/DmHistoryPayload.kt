/*
 * Serializable history payload with an optional conversation id, a peer read from JSON key "with",
 * and messages.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing fields decode as null or an empty message list.
 */
@Serializable
data class DmHistoryPayload(
    val conversationId: Long? = null,
    @SerialName("with") val peer: String? = null,
    val messages: List<ChatMessageDto> = emptyList(),
)
