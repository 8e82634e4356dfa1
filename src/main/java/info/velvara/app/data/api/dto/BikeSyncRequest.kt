package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/** Body voor de eigen bike-sync; `force` staat standaard op `true`. */
@Serializable
data class BikeSyncRequest(
    val force: Boolean = true,
)
