package info.velvara.app.ui.crew

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import info.velvara.app.data.api.ApiException
import info.velvara.app.data.api.dto.CrewMutationResponse
import info.velvara.app.data.repo.AuthRepository
import info.velvara.app.data.repo.CrewRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * State holder for the crew feature.
 *
 * Construction renders [AuthRepository.cachedUser] instantly, then [load]
 * refreshes the user, the crew list and the active crew's members in the
 * background.
 */
class CrewViewModel(
    private val auth: AuthRepository,
    private val crewsRepository: CrewRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(CrewUiState())
    private var pendingCode: String? = null
    val state: StateFlow<CrewUiState> = _state.asStateFlow()

    init {
        // Paint instantly from the on-device session before the fetch below.
        auth.cachedUser()?.let { cached ->
            _state.value = _state.value.copy(
                loading = false,
                user = cached,
                crews = cached.crews,
                activeCrewId = cached.joinedCrew,
            )
        }
        load()
    }

    /**
     * Load the signed-in user's crews. If refreshing the user fails, the
     * cached session is used instead; if the crew list fails, the crews from
     * the user profile are kept.
     */
    fun load() {
        viewModelScope.launch {
            val me = try {
                auth.refreshMe()
            } catch (e: ApiException) {
                // Only ApiException falls back to the cached session; me is null when there is
                // none.
                auth.cachedUser()
            }
            var crews = me?.crews ?: emptyList()
            var activeId = me?.joinedCrew

            try {
                val mine = crewsRepository.mine()
                crews = mine.crews
                // The crew endpoint's joinedCrew wins only when it is non-null; null keeps the id
                // from the user profile.
                activeId = mine.joinedCrew ?: activeId
            } catch (e: ApiException) {
                // Keep the crews from the user profile.
            }

            // Only fetch members if we believe we have an active crew.
            val members = activeId?.let {
                // runCatching turns any failure here into an empty member list, so the rest of the
                // state still updates.
                runCatching { crewsRepository.members(it).members }.getOrDefault(emptyList())
            } ?: emptyList()

            // loadError is set only when no user is available at all; a failed crew or member
            // fetch alone is not reported.
            _state.value = _state.value.copy(
                loading = false,
                user = me,
                crews = crews,
                activeCrewId = activeId,
                members = members,
                error = if (me == null) "Crews konden niet worden geladen." else null,
            )
        }
    }

    fun create(name: String, onSuccess: () -> Unit = {}) {
        // The length is counted after trimming, e.g. "  ab  " counts as 2 and is rejected.
        if (name.trim().length !in 3..40) {
            _state.value = _state.value.copy(notice = "Een crewnaam heeft 3–40 tekens.", noticeError = true)
            return
        }
        action("Crew aangemaakt.", onSuccess) { crewsRepository.create(name) }
    }

    fun join(crewId: String, onSuccess: () -> Unit = {}) {
        if (crewId.isBlank()) {
            _state.value = _state.value.copy(notice = "Vul een crewcode in.", noticeError = true)
            return
        }
        action("Crew betreden.", onSuccess) {
            // A response without a joined crew means the request waits for the crew's answer.
            crewsRepository.join(crewId).also { r ->
                pendingCode = crewId.takeIf { r.joinedCrew == null }
                _state.value = _state.value.copy(pendingJoin = pendingCode != null)
            }
        }
    }

    fun switchCrew(crewId: String) {
        // Choosing the current crew sends no request and shows no message.
        if (crewId == _state.value.activeCrewId) return
        action("Crew gewisseld.") { crewsRepository.switch(crewId) }
    }

    fun rename(name: String) {
        // Without an active crew this does nothing and shows no message.
        val crewId = _state.value.activeCrewId ?: return
        if (name.trim().length !in 3..40) {
            _state.value = _state.value.copy(notice = "Een crewnaam heeft 3–40 tekens.", noticeError = true)
            return
        }
        action("Crew hernoemd.") { crewsRepository.rename(crewId, name) }
    }

    fun leave() {
        val crewId = _state.value.activeCrewId ?: return
        action("Crew verlaten.") { crewsRepository.leave(crewId) }
    }

    /** Invite someone by email to the active crew. Unlike [action], a
     *  successful invite does not reload the crews. */
    fun invite(email: String, onSuccess: () -> Unit = {}) {
        // Only the presence of "@" is checked, so "a@" passes.
        if (!email.contains("@")) {
            _state.value = _state.value.copy(notice = "Vul een geldig e-mailadres in.", noticeError = true)
            return
        }
        // Checked after email validation, so an invalid address still gets its message while an
        // action is running.
        if (_state.value.actionLoading) return

        _state.value = _state.value.copy(actionLoading = true, notice = null)
        viewModelScope.launch {
            try {
                val message = crewsRepository.invite(email)
                _state.value = _state.value.copy(actionLoading = false, notice = message, noticeError = false)
                onSuccess()
            } catch (e: ApiException) {
                _state.value = _state.value.copy(actionLoading = false, notice = e.message, noticeError = true)
            }
        }
    }

    /** Replace the active crew's invite code; the new code is shown with the notice. */
    fun rotateCode() {
        val crewId = _state.value.activeCrewId ?: return
        action("Nieuwe crewcode aangemaakt.") {
            crewsRepository.rotateCode(crewId).also { r -> _state.value = _state.value.copy(rotatedCode = r.crewId) }
        }
    }

    /** Withdraw the join request that is still waiting. */
    fun cancelJoinRequest() {
        val code = pendingCode ?: return
        action("Aanvraag geannuleerd.") {
            crewsRepository.cancelJoin(code).also {
                pendingCode = null
                _state.value = _state.value.copy(pendingJoin = false)
            }
        }
    }

    fun setDraftCrewSize(size: Int) {
        val s = _state.value.settings ?: return
        _state.value = _state.value.copy(crewSize = size.coerceIn(s.crewSizeMin, s.crewSizeMax))
    }

    fun dismissNotice() {
        _state.value = _state.value.copy(notice = null)
    }

    /**
     * Run one crew mutation (`block` performs it and returns the response,
     * whose own message is shown when it has one), then refresh `me` and
     * reload the crews.
     */
    private fun action(
        successMessage: String,
        onSuccess: () -> Unit = {},
        block: suspend () -> CrewMutationResponse,
    ) {
        // Only one mutation or invite runs at a time; a second call while one is in flight returns
        // without any message.
        if (_state.value.actionLoading) return
        _state.value = _state.value.copy(actionLoading = true, notice = null)
        viewModelScope.launch {
            try {
                val response = block()
                // Refresh the signed-in user; a failure here is ignored.
                runCatching { auth.refreshMe() }
                _state.value = _state.value.copy(
                    actionLoading = false,
                    notice = response.message ?: successMessage,
                    noticeError = false,
                )
                onSuccess()
                // The reload runs after actionLoading is cleared and after onSuccess, so the
                // updated crew list shows up only once the reload finishes.
                load()
            } catch (e: ApiException) {
                _state.value = _state.value.copy(actionLoading = false, notice = e.message, noticeError = true)
            }
        }
    }
}
