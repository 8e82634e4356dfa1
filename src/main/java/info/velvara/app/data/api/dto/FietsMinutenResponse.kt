package info.velvara.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FietsMinutenResponse(
    val message: String? = null,
    @SerialName("fiets_minuten") val fietsMinuten: Int = 0,
)
