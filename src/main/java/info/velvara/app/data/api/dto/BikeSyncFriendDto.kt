package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/** Vriend-response van de bike-sync. */
@Serializable
data class BikeSyncFriendDto(
    val email: String? = null,
    val status: String? = null,
)
