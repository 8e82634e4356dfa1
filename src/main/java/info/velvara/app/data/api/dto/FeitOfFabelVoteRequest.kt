/*
 * Serializable vote body; with no @SerialName, its JSON keys stay statementId and votedFact.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class FeitOfFabelVoteRequest(
    val statementId: String,
    val votedFact: Boolean,
)
