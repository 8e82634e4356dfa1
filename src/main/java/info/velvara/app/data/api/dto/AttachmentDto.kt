/*
 * Carries one attachment's metadata for kotlinx.serialization; defaults let missing keys decode as
 * zero or null.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class AttachmentDto(
    val id: Int = 0,
    val name: String? = null,
    val mime: String? = null,
    val size: Long = 0,
    val url: String? = null,
)
