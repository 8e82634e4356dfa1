package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/** A lesson change proposed by a classmate, with its votes. */
@Serializable
data class ProposalDto(
    val id: Int = 0,
    val date: String? = null,
    val subject: String? = null,
    val lessonHour: Int? = null,
    val status: String? = null,
    val submittedByName: String? = null,
    val yesVotes: Int = 0,
    val noVotes: Int = 0,
    val changeDetails: ChangeDetailsDto? = null,
)
