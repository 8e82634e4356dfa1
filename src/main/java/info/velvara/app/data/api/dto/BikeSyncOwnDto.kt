package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/** Response van de eigen bike-sync. */
@Serializable
data class BikeSyncOwnDto(
    val success: Boolean = false,
)
