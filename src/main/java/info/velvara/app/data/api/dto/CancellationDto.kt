/*
 * Holds one lesson cancellation as decoded from JSON, with the vote counts, status and reporter.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when a key is absent; the snake_case JSON
 * keys map through SerialName.
 */
@Serializable
data class CancellationDto(
    val id: Int = 0,
    @SerialName("lesson_hour") val lessonHour: Int = 0,
    @SerialName("teacher_code") val teacherCode: String? = null,
    @SerialName("yes_votes") val yesVotes: Int = 0,
    @SerialName("no_votes") val noVotes: Int = 0,
    val status: String? = null,
    @SerialName("reporter_email") val reporterEmail: String? = null,
)
