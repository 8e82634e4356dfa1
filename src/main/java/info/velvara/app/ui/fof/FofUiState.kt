/*
 * Immutable state and user intents for the Feit of Fabel screen. The state covers loading a
 * statement, voting and its result, notices, the submission form with its cooldown, and the
 * category filter. Intents carry a vote, a category choice or a notice dismissal.
 */
package info.velvara.app.ui.fof

import info.velvara.app.data.api.dto.CooldownResponse
import info.velvara.app.data.api.dto.FeitOfFabelVoteResponse
import info.velvara.app.data.api.dto.StatementDto

/**
 * A fresh state starts with loading true and no statement, and votedFact null means no vote has
 * been cast. The categories are built from fofCategories, using each name's lowercase form as its
 * slug, so "Mediawijsheid" becomes slug "mediawijsheid".
 */
data class FofUiState(
    val loading: Boolean = true,
    val statement: StatementDto? = null,
    val alreadyVoted: Boolean = false,
    val votedFact: Boolean? = null,
    val result: FeitOfFabelVoteResponse? = null,
    val error: String? = null,
    val notice: String? = null,
    val noticeError: Boolean = false,
    val voting: Boolean = false,
    val submitOpen: Boolean = false,
    val category: String = "Mediawijsheid",
    val statementText: String = "",
    val isFact: Boolean = true,
    val explanation: String = "",
    val submitting: Boolean = false,
    val cooldown: CooldownResponse? = null,
    val selectedCategory: String? = null,
    val categories: List<FofCategory> = fofCategories.map { FofCategory(slug = it.lowercase(), name = it) },
    val results: List<StatementDto> = emptyList(),
)

/** A statement category: [slug] is the filter key, [name] the label. */
data class FofCategory(val slug: String, val name: String)

/** What the Feit of Fabel screen asks of its ViewModel. */
sealed interface FofIntent {
    data object DismissNotice : FofIntent
    // votedFact true is a vote for fact, false for fable.
    data class Vote(val votedFact: Boolean) : FofIntent
    /** null stands for "Alles". */
    data class SelectCategory(val slug: String?) : FofIntent
}
