/*
 * Serializable response whose fields all have defaults, so keys missing from the JSON decode as
 * null, false or an empty list.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RosterRefreshResponse(
    val message: String? = null,
    val cached: Boolean = false,
    @SerialName("html_upload")
    val htmlUpload: Boolean = false,
    val schedule: JsonScheduleEnvelope? = null,
    val dailyLessons: List<LessonDto> = emptyList(),
)
