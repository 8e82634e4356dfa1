package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/** Mirrors `{ "enabled": bool }`. */
@Serializable
data class FietsForecastRequest(
    val enabled: Boolean,
)
