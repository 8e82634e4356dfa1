package info.velvara.app.data.repo

import info.velvara.app.data.api.VelvaraApi
import info.velvara.app.data.api.dto.CooldownResponse
import info.velvara.app.data.api.dto.FeitOfFabelSubmitRequest
import info.velvara.app.data.api.dto.FeitOfFabelSubmitResponse
import info.velvara.app.data.api.dto.FeitOfFabelTodayResponse
import info.velvara.app.data.api.dto.FeitOfFabelVoteRequest
import info.velvara.app.data.api.dto.FeitOfFabelVoteResponse
import info.velvara.app.data.api.dto.PublicStatementResponse
import info.velvara.app.data.api.safeApi

/**
 * Feit of Fabel: stellingen ophalen, erop stemmen en zelf insturen.
 * Alle aanroepen lopen via `safeApi`.
 */
class FeitOfFabelRepository(private val api: VelvaraApi) {

    /**
     * De publieke "Feit of fabel"-stelling. Staat los van [today]
     * (de stelling van de dag).
     */
    suspend fun publicStatement(): PublicStatementResponse =
        safeApi { api.publicStatement() }

    /** De stelling van de dag. */
    suspend fun today(): FeitOfFabelTodayResponse = safeApi { api.todayStatement() }

    /** Stemt op [statementId]: `true` = feit, `false` = fabel. */
    suspend fun vote(statementId: String, votedFact: Boolean): FeitOfFabelVoteResponse =
        safeApi { api.voteStatement(FeitOfFabelVoteRequest(statementId, votedFact)) }

    /**
     * Stuurt een zelf-verzonnen stelling in, incl. het eigen antwoord
     * en een uitleg. Stelling en uitleg worden eerst getrimd.
     */
    suspend fun submit(
        category: String,
        statement: String,
        isFact: Boolean,
        explanation: String,
    ): FeitOfFabelSubmitResponse = safeApi {
        // Only statement and explanation are trimmed; category and isFact are sent unchanged. A
        // statement of only spaces therefore goes out as an empty string, since nothing here
        // rejects it first. For example, "  Katten zijn vissen " is sent as "Katten zijn vissen".
        api.submitStatement(
            FeitOfFabelSubmitRequest(
                category = category,
                statement = statement.trim(),
                isFact = isFact,
                explanation = explanation.trim(),
            ),
        )
    }

    /** Haalt de cooldown voor het insturen van stellingen op. */
    suspend fun cooldown(): CooldownResponse = safeApi { api.statementCooldown() }
}
