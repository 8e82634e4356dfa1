/*
 * Serializable request body pairing an integer cancelledId with a vote string.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class LesuitvalVoteRequest(
  val cancelledId: Int,
  val vote: String,
)
