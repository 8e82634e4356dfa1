/*
 * Carries the decoded JSON reply to an action request.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LesuitvalActionResponse(
    val message: String? = null,
    val id: Int? = null,
    val status: String? = null,
    @SerialName("yes_votes") val yesVotes: Int? = null,
    @SerialName("no_votes") val noVotes: Int? = null,
)
