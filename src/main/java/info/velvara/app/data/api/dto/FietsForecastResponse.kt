package info.velvara.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Mirrors `{ "fiets_forecast_enabled": bool }`. */
@Serializable
data class FietsForecastResponse(
    @SerialName("fiets_forecast_enabled")
    val enabled: Boolean = false,
)
