package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/**
 * Request body carrying a class name.
 */
@Serializable
data class KlasRequest(
    val klas: String,
)
