package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Response to a test push; both fields are optional.
 */
@Serializable
data class PushTestResponse(
    val message: String? = null,
    val stats: JsonElement? = null,
)
