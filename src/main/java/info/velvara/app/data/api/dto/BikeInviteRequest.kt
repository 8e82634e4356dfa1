package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/** Request to invite a friend, by email, to a bike. */
@Serializable
data class BikeInviteRequest(
    val friendEmail: String,
)
