/*
 * Holds one homework upload record decoded from JSON by kotlinx.serialization, with snake_case
 * keys such as covered_from mapped onto camelCase properties.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any key still decodes: counts become 0, shared
 * false, and the date strings stay unparsed or null.
 */
@Serializable
data class HomeworkUploadDto(
    val id: Int = 0,
    @SerialName("covered_from") val coveredFrom: String? = null,
    @SerialName("covered_to") val coveredTo: String? = null,
    @SerialName("lesson_count") val lessonCount: Int = 0,
    @SerialName("homework_count") val homeworkCount: Int = 0,
    @SerialName("created_at") val createdAt: String? = null,
    val origin: String? = null,
    val shared: Boolean = false,
    @SerialName("uploaded_by") val uploadedBy: String? = null,
)
