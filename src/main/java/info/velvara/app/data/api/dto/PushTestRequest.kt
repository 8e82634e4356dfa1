package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/**
 * Body for a test push, carrying the device's push [token].
 */
@Serializable
data class PushTestRequest(
    val token: String,
)
