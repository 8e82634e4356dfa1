/*
 * Serializable wrapper for chat messages; a missing messages key decodes to an empty list.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class ChatHistoryPayload(
    val messages: List<ChatMessageDto> = emptyList(),
)
