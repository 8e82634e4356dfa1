/*
 * Serializable result of a crew change. Every field has a default, so any key missing from decoded
 * JSON becomes null, false or an empty list.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class CrewMutationResponse(
    val message: String? = null,
    val crewId: String? = null,
    val displayName: String? = null,
    val isOwner: Boolean = false,
    val joinedCrew: String? = null,
    val crews: List<CrewSummaryDto> = emptyList(),
)
