package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/**
 * Schedule envelope; [schedule] maps keys to ordered lesson lists.
 */
@Serializable
data class JsonScheduleEnvelope(
    val officialName: String? = null,
    val klas: String? = null,
    val scrapedAt: String? = null,
    val schedule: Map<String, List<LessonDto>> = emptyMap(),
    val source: String? = null,
)
