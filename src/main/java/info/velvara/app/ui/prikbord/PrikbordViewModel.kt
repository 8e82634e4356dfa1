/*
 * Backs the crew notice-board screen by keeping a single UI state that is first filled from the
 * cached user and posts, then reloaded from the network. Every change copies the current state
 * with only the affected fields replaced. refresh, post and delete all need a crew id, which init
 * and refresh supply. An ApiException becomes error or notice text instead of escaping the
 * coroutine.
 */
package info.velvara.app.ui.prikbord

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import info.velvara.app.data.api.ApiException
import info.velvara.app.data.repo.AuthRepository
import info.velvara.app.data.repo.PrikbordRepository
import info.velvara.app.data.repo.RosterRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PrikbordViewModel(
    private val auth: AuthRepository,
    private val prikbordRepository: PrikbordRepository,
    private val rosterRepository: RosterRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(PrikbordUiState())
    val state: StateFlow<PrikbordUiState> = _state.asStateFlow()

    /**
     * Seed the state from the cached user and cached posts so the screen has content before the
     * network answers. refresh() then sets loading back to true.
     */
    init {
        val cached = auth.cachedUser()
        _state.value = _state.value.copy(
            loading = false,
            myEmail = cached?.email,
            crewId = cached?.joinedCrew,
            posts = cached?.joinedCrew?.let { prikbordRepository.cached(it) }.orEmpty(),
        )
        refresh()
    }

    fun refresh() {
        // The cached user is the fallback when the state has no crew yet; with neither, the error
        // is shown and no request is made.
        val crewId = _state.value.crewId ?: auth.cachedUser()?.joinedCrew
        if (crewId == null) {
            _state.value = _state.value.copy(
                loading = false,
                error = "Je zit nog niet in een crew.",
            )
            return
        }
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            try {
                // A failed profile refresh falls back to the cached user.
                val me = runCatching { auth.refreshMe() }.getOrNull() ?: auth.cachedUser()
                // The crew from the server profile wins over the one held in state, so a user who
                // switched crews gets the new crew's posts.
                val activeCrew = me?.joinedCrew ?: crewId
                val posts = prikbordRepository.posts(activeCrew)
                val status = runCatching { rosterRepository.status() }.getOrNull()
                // A failed or null status counts as unlocked.
                val locked = status?.effectiveChatLocked == true
                _state.value = _state.value.copy(
                    loading = false,
                    myEmail = me?.email,
                    crewId = activeCrew,
                    posts = posts,
                    locked = locked,
                    lockMessage = if (locked) "Het prikbord is alleen beschikbaar tijdens pauzes en vrije uren." else null,
                    error = null,
                )
            } catch (e: ApiException) {
                // The cache is read for the crew id from before the call, not the refreshed one.
                _state.value = _state.value.copy(
                    loading = false,
                    error = e.message,
                    posts = prikbordRepository.cached(crewId),
                )
            }
        }
    }

    fun post(text: String, onSuccess: () -> Unit) {
        val crewId = _state.value.crewId ?: return
        // The sending flag blocks a second post while one is in flight; blank text is dropped
        // without a notice.
        if (text.isBlank() || _state.value.sending) return
        _state.value = _state.value.copy(sending = true, notice = null)
        viewModelScope.launch {
            try {
                val post = prikbordRepository.create(crewId, text)
                // A null result from create leaves the list unchanged but still reports success.
                // State is reread after the suspend, so the new post goes in front of the current
                // list.
                _state.value = _state.value.copy(
                    sending = false,
                    posts = listOfNotNull(post) + _state.value.posts,
                    notice = "Bericht geplaatst.",
                    noticeError = false,
                )
                // Runs only after the state shows the new post, never on failure.
                onSuccess()
            } catch (e: ApiException) {
                _state.value = _state.value.copy(sending = false, notice = e.message, noticeError = true)
            }
        }
    }

    fun delete(postId: String) {
        val crewId = _state.value.crewId ?: return
        viewModelScope.launch {
            try {
                // The post leaves the local list only after the server call returns.
                val msg = prikbordRepository.delete(crewId, postId)
                _state.value = _state.value.copy(
                    posts = _state.value.posts.filterNot { it.id == postId },
                    notice = msg,
                    noticeError = false,
                )
            } catch (e: ApiException) {
                _state.value = _state.value.copy(notice = e.message, noticeError = true)
            }
        }
    }

    fun dismissNotice() {
        // noticeError keeps its old value.
        _state.value = _state.value.copy(notice = null)
    }
}
