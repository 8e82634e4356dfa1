package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so responses missing any key still decode.
 */
@Serializable
data class FeitOfFabelVoteResponse(
    val message: String? = null,
    val correct: Boolean? = null,
    val statement: StatementDto? = null,
    /** Share of voters who said "Juist" (feit), 0–100. */
    val percentFact: Int? = null,
)
