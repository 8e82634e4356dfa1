/*
 * A chat message decoded by kotlinx.serialization; every field defaults to null, so absent JSON
 * keys still decode.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatMessageDto(
    val id: Long? = null,
    val userId: String? = null,
    val email: String? = null,
    val name: String? = null,
    val message: String? = null,
    val text: String? = null,
    val timestamp: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val attachment: AttachmentDto? = null,
    val withUser: String? = null,
    val conversationId: Long? = null,
) {
    /**
     * Uses text unless it is null or blank, else message, else an empty string; text " " with
     * message "hi" gives "hi".
     */
    val body: String get() = text?.takeIf { it.isNotBlank() } ?: message.orEmpty()
}
