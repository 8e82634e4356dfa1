package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/**
 * Reactie met { message, appointments }.
 */
@Serializable
data class UploadHtmlResponse(
    val message: String? = null,
    val appointments: Int = 0,
)
