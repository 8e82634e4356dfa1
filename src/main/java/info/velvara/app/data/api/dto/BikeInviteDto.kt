package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/**
 * Invite for a bike, addressed to a friend's email.
 */
@Serializable
data class BikeInviteDto(
    val friendEmail: String? = null,
    val createdAt: String? = null,
    val expiresAt: String? = null,
)
