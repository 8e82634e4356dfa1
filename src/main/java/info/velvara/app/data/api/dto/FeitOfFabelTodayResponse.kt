package info.velvara.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ── Feit of Fabel ─────────────────────────────────────────────────────────────

@Serializable
data class FeitOfFabelTodayResponse(
    @SerialName("already_voted") val alreadyVoted: Boolean = false,
    val statement: StatementDto? = null,
    @SerialName("voted_fact") val votedFact: Boolean? = null,
    @SerialName("no_statement") val noStatement: Boolean = false,
    val message: String? = null,
)
