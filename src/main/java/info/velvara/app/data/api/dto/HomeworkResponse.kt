/*
 * Holds a homework listing decoded with kotlinx.serialization.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so input that omits any key still decodes.
 */
@Serializable
data class HomeworkResponse(
    val items: List<HomeworkItemDto> = emptyList(),
    val lastUpload: HomeworkUploadDto? = null,
    val coveredTo: String? = null,
    val hasMagisterIcal: Boolean = false,
    val isMagister: Boolean = false,
    val sharedCount: Int = 0,
    val classSharing: ClassSharingDto? = null,
    val from: String? = null,
    val to: String? = null,
)
