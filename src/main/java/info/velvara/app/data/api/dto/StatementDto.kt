package info.velvara.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * DTO for a statement object.
 */
@Serializable
data class StatementDto(
    val id: String? = null,
    val statement: String? = null,
    val category: String? = null,
    @SerialName("is_fact") val isFact: Boolean? = null,
    val explanation: String? = null,
    val source: String? = null,
)
