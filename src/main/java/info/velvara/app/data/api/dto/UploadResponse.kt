package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/** Reactie met een optionele [AttachmentDto]. */
@Serializable
data class UploadResponse(
    val attachment: AttachmentDto? = null,
)
