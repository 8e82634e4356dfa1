package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/**
 * Body for registering a push token.
 *
 * [platform] defaults to `android`.
 */
@Serializable
data class PushRegisterRequest(
    val token: String,
    val platform: String = "android",
)
