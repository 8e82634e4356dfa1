/*
 * Drives the Feit of Fabel screen from one state flow. load fetches today's statement, vote posts
 * a fact-or-fable choice, and the submit-sheet methods edit, validate and send a user's own
 * statement. Each method reads the current FofUiState, copies it with changed fields and writes it
 * back. Busy flags are set before each coroutine starts and cleared when it ends. Voting and
 * submitting refuse to start while their flag is set. Screen intents arrive through onIntent and
 * are dispatched to these methods.
 */
package info.velvara.app.ui.fof

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import info.velvara.app.data.api.ApiException
import info.velvara.app.data.repo.FeitOfFabelRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for Feit of Fabel.
 *
 * Holds both the voting panel state (today's statement + result) and the
 * submit-your-own bottom-sheet state.
 */
class FeitOfFabelViewModel(
    private val repository: FeitOfFabelRepository,
) : ViewModel() {

    /**
     * All screen state lives in this one flow, and writers replace it with modified copies.
     */
    private val _state = MutableStateFlow(FofUiState())
    val state: StateFlow<FofUiState> = _state.asStateFlow()

    init {
        load()
    }

    fun load() {
        // This is set before the coroutine starts, so the UI shows loading at once. Clearing error
        // drops the message from an earlier failed load.
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            try {
                val today = repository.today()
                _state.value = _state.value.copy(
                    loading = false,
                    statement = today.statement,
                    alreadyVoted = today.alreadyVoted,
                    votedFact = today.votedFact,
                    error = null,
                )
                // When today has no statement yet, fall back to the public
                // statement so the screen is never blank.
                if (today.statement == null) {
                    // Any failure of the public lookup is swallowed, which leaves statement null
                    // instead of raising an error.
                    val publicStmt = runCatching { repository.publicStatement() }.getOrNull()
                    _state.value = _state.value.copy(statement = publicStmt?.statement)
                }
            } catch (t: ApiException) {
                _state.value = _state.value.copy(loading = false, error = t.message)
            }
        }
    }

    fun vote(votedFact: Boolean) {
        val cur = _state.value
        // voting is set to true below before the coroutine runs, so a second tap during the
        // request returns here.
        if (cur.voting || cur.alreadyVoted) return
        // Without a statement or its id there is nothing to vote on, so the call does nothing.
        val statement = cur.statement ?: return
        val statementId = statement.id ?: return
        _state.value = cur.copy(voting = true, notice = null)
        viewModelScope.launch {
            try {
                val res = repository.vote(statementId = statementId, votedFact = votedFact)
                // If the response carries no statement, the one captured before the request is
                // kept.
                _state.value = _state.value.copy(
                    voting = false,
                    alreadyVoted = true,
                    votedFact = votedFact,
                    result = res,
                    statement = res.statement ?: statement,
                    notice = null,
                    noticeError = false,
                )
            } catch (t: ApiException) {
                _state.value = _state.value.copy(voting = false, notice = t.message, noticeError = true)
                // On a conflict, reload today's state.
                if (t is ApiException.Http && t.status == 409) {
                    // load keeps the notice just set, because it only resets loading and error. It
                    // also refreshes alreadyVoted from the repository.
                    load()
                }
            }
        }
    }

    // MARK: Submit-your-own sheet

    fun openSubmit() {
        _state.value = _state.value.copy(submitOpen = true, notice = null)
        viewModelScope.launch {
            // A failed cooldown fetch is ignored, and the previous cooldown stays.
            runCatching { repository.cooldown() }
                .onSuccess { cd -> _state.value = _state.value.copy(cooldown = cd) }
        }
    }

    fun closeSubmit() {
        // Draft fields are kept, so reopening the sheet shows what was typed.
        _state.value = _state.value.copy(
            submitOpen = false,
        )
    }

    fun setCategory(value: String) { _state.value = _state.value.copy(category = value) }
    /**
     * Input longer than 280 characters is cut off; the explanation below is cut at 150.
     */
    fun setStatement(value: String) { _state.value = _state.value.copy(statementText = value.take(280)) }
    fun setIsFact(value: Boolean) { _state.value = _state.value.copy(isFact = value) }
    fun setExplanation(value: String) { _state.value = _state.value.copy(explanation = value.take(150)) }

    fun submit() {
        val cur = _state.value
        if (cur.submitting) return
        // Length is checked after trimming, so "  abc  " counts as 3 and is rejected. The
        // untrimmed text is what gets sent.
        if (cur.statementText.trim().length < 10) {
            _state.value = cur.copy(notice = "Je stelling moet minimaal 10 tekens hebben.", noticeError = true)
            return
        }
        if (cur.explanation.trim().length < 10) {
            _state.value = cur.copy(notice = "Je uitleg moet minimaal 10 tekens hebben.", noticeError = true)
            return
        }
        _state.value = cur.copy(submitting = true, notice = null)
        viewModelScope.launch {
            try {
                // Fields come from the snapshot cur, so edits made while the request runs are not
                // sent.
                val r = repository.submit(
                    category = cur.category,
                    statement = cur.statementText,
                    isFact = cur.isFact,
                    explanation = cur.explanation,
                )
                // Only the two text fields are cleared; category and isFact keep their values for
                // the next submission.
                _state.value = _state.value.copy(
                    submitting = false,
                    submitOpen = false,
                    statementText = "",
                    explanation = "",
                    notice = r.message ?: "Je stelling is ingediend.",
                    noticeError = false,
                )
                // Refresh cooldown so the next read is up-to-date.
                runCatching { repository.cooldown() }
                    .onSuccess { cd -> _state.value = _state.value.copy(cooldown = cd) }
            } catch (t: ApiException) {
                _state.value = _state.value.copy(submitting = false, notice = t.message, noticeError = true)
            }
        }
    }

    fun dismissNotice() {
        // noticeError is left as it is, since every path that sets a new notice also sets it.
        _state.value = _state.value.copy(notice = null)
    }

    /** Handles the screen's intents. A category filter keeps the known statements of that category. */
    fun onIntent(intent: FofIntent) {
        when (intent) {
            FofIntent.DismissNotice -> dismissNotice()
            is FofIntent.Vote -> vote(intent.votedFact)
            is FofIntent.SelectCategory -> _state.value = _state.value.let { cur ->
                val name = cur.categories.firstOrNull { it.slug == intent.slug }?.name
                // results holds at most the current statement, and only if its category equals the
                // slug's category name, ignoring case. An unknown slug gives a null name and
                // therefore an empty list.
                cur.copy(
                    selectedCategory = intent.slug,
                    results = listOfNotNull(cur.statement).filter { it.category.equals(name, ignoreCase = true) },
                )
            }
        }
    }
}
