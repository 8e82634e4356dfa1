/*
 * Kotlinx-serializable reply whose message and submission ID both default to null when missing
 * from decoded input.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class FeitOfFabelSubmitResponse(
    val message: String? = null,
    val submissionId: String? = null,
)
