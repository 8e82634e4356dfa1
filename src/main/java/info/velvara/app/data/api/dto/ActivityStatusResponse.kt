package info.velvara.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent roster and school become default objects, not null; openCount is decoded as sent, not
 * counted from open.
 */
@Serializable
data class ActivityStatusResponse(
    @SerialName("generated_at") val generatedAt: String? = null,
    val roster: ActivityRosterDto = ActivityRosterDto(),
    val school: ActivitySchoolDto = ActivitySchoolDto(),
    val crew: ActivityCrewDto? = null,
    /**
     * Decoding falls back to an empty list when the field is missing.
     */
    val open: List<ActivityOpenDto> = emptyList(),
    @SerialName("open_count") val openCount: Int = 0,
)
