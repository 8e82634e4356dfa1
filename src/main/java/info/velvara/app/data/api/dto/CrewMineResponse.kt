/*
 * Serializable crew list with a joined-crew value and an owner flag.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/**
 * Missing fields decode to an empty list, null or false.
 */
@Serializable
data class CrewMineResponse(
    val crews: List<CrewSummaryDto> = emptyList(),
    val joinedCrew: String? = null,
    val isCrewOwner: Boolean = false,
)
