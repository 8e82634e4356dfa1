package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/** A "yes" or "no" vote on lesson change proposal [proposalId]. */
@Serializable
data class LessonChangeVoteRequest(
    val proposalId: Int,
    val vote: String,
)
