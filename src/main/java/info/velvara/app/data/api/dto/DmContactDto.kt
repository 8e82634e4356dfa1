/*
 * Models one contact entry decoded from JSON, with its conversation id and latest-message details.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Null defaults let absent keys decode without error; avatarUrl is read from the avatar_url key.
 */
@Serializable
data class DmContactDto(
    val email: String? = null,
    val naam: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val conversationId: Long? = null,
    val lastMessage: String? = null,
    val lastAt: String? = null,
)
