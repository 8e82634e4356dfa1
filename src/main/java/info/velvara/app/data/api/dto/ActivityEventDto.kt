package info.velvara.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One activity-log entry. `detail` is the optional structured payload, kept as a raw
 * [JsonElement] so any shape round-trips without a typed model. `createdAt` is the
 * timestamp string as sent under `created_at`.
 */
@Serializable
data class ActivityEventDto(
    val id: Long = 0,
    val domain: String = "",
    val action: String = "",
    val status: String = "ok",
    val summary: String = "",
    val detail: JsonElement? = null,
    @SerialName("created_at")
    val createdAt: String? = null,
)
