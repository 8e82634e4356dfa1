package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/**
 * Envelope for a page of [ActivityEventDto] plus the page [count].
 */
@Serializable
data class ActivityListResponse(
    val events: List<ActivityEventDto> = emptyList(),
    val count: Int = 0,
)
