/*
 * Deserializes a proposal list, a string-to-string vote map and an optional klas, each defaulting
 * to empty or null when absent.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class ProposalsResponse(
    val proposals: List<ProposalDto> = emptyList(),
    val userVotes: Map<String, String> = emptyMap(),
    val klas: String? = null,
)
