package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/** Plain server reply `{ message }`. */
@Serializable
data class MessageResponse(val message: String? = null)
