/*
 * Keeps the roster screen's state in one StateFlow and runs the roster actions against the
 * repository. load reads the current roster into that state. connect, refresh, disconnect and
 * uploadHtml each set a busy flag, call the repository, update the user, DND and alarm schedules,
 * post a notice and end with load so the screen shows the new roster. An ApiException from the
 * repository becomes a notice with isError set and clears the busy flag. Each update copies the
 * latest state value, so fields a step does not name keep their values.
 */
package info.velvara.app.ui.roster

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import info.velvara.app.data.api.ApiException
import info.velvara.app.data.api.dto.RosterStateDto
import info.velvara.app.data.repo.AuthRepository
import info.velvara.app.data.repo.RosterRepository
import info.velvara.app.platform.alarm.AlarmCoordinator
import info.velvara.app.platform.dnd.DndCoordinator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class RosterViewModel(
    private val auth: AuthRepository,
    private val rosterRepository: RosterRepository,
    private val dndCoordinator: DndCoordinator,
    private val alarmCoordinator: AlarmCoordinator,
) : ViewModel() {

    private val _state = MutableStateFlow(RosterUiState())
    val state: StateFlow<RosterUiState> = _state.asStateFlow()

    /**
     * Loads once on creation. The actions and retry call load again afterwards.
     */
    init { load() }

    fun load() {
        viewModelScope.launch {
            try {
                val roster = rosterRepository.state()
                // error = null clears only a load error; a notice from an action stays visible.
                _state.value = _state.value.copy(
                    loading = false,
                    roster = roster,
                    // Bewaar een eerder (mislukte) plak; anders vul de opgeslagen Zermelo-URL.
                    url = _state.value.url.ifBlank { linkedUrl(roster) },
                    error = null,
                )
            } catch (e: ApiException) {
                // Only ApiException is caught here, and roster keeps its previous value.
                _state.value = _state.value.copy(loading = false, error = e.message)
            }
        }
    }

    /**
     * Clearing the notice while typing removes an earlier message, such as the blank-link hint.
     */
    fun setUrl(value: String) { _state.value = _state.value.copy(url = value, notice = null) }

    /** Koppel een rooster via de geplakte iCal-link. */
    fun connect(platform: String) {
        // The trimmed copy is sent, while the state keeps the text exactly as typed.
        val url = _state.value.url.trim()
        if (url.isBlank()) {
            _state.value = _state.value.copy(notice = "Plak eerst je iCal-link.", isError = true)
            return
        }
        // A second tap while a connect is running is ignored, so only one request is in flight.
        if (_state.value.connecting) return
        _state.value = _state.value.copy(connecting = true, notice = null)
        viewModelScope.launch {
            try {
                val resp = rosterRepository.connect(platform, url)
                // Each follow-up is wrapped on its own, so a failure in one still runs the next
                // and never turns a successful connect into an error notice.
                runCatching { auth.refreshMe() }
                runCatching { dndCoordinator.schedule() }
                runCatching { alarmCoordinator.reschedule() }
                _state.value = _state.value.copy(
                    connecting = false,
                    notice = resp.message ?: "Rooster gekoppeld.",
                    isError = false,
                )
                // Reloading after the notice leaves the url as it is, because it is no longer
                // blank.
                load()
            } catch (e: ApiException) {
                _state.value = _state.value.copy(connecting = false, notice = e.message, isError = true)
            }
        }
    }

    /** Vernieuw (re-sync) het gekoppelde rooster en werk DND/alarm bij. */
    fun refresh(platform: String, force: Boolean = false) {
        if (_state.value.refreshing) return
        _state.value = _state.value.copy(refreshing = true, notice = null)
        viewModelScope.launch {
            try {
                // force is passed through unchanged to the repository.
                val resp = rosterRepository.refresh(platform, force)
                runCatching { auth.refreshMe() }
                runCatching { dndCoordinator.schedule() }
                runCatching { alarmCoordinator.reschedule() }
                _state.value = _state.value.copy(
                    refreshing = false,
                    notice = resp.message ?: "Rooster vernieuwd.",
                    isError = false,
                )
                load()
            } catch (e: ApiException) {
                _state.value = _state.value.copy(refreshing = false, notice = e.message, isError = true)
            }
        }
    }

    /** Verwijder het gekoppelde rooster en werk alarm/DND bij. */
    fun disconnect(platform: String) {
        // Disconnect reuses the connecting flag, so the busy state shown for connecting also
        // covers it.
        _state.value = _state.value.copy(connecting = true, notice = null)
        viewModelScope.launch {
            try {
                val msg = rosterRepository.disconnect(platform)
                runCatching { auth.refreshMe() }
                runCatching { alarmCoordinator.reschedule() }
                runCatching { dndCoordinator.schedule() }
                // Blanking url lets the following load refill it from the new roster state. That
                // gives an empty string unless the roster is still a Zermelo link.
                _state.value = _state.value.copy(connecting = false, url = "", notice = msg, isError = false)
                load()
            } catch (e: ApiException) {
                _state.value = _state.value.copy(connecting = false, notice = e.message, isError = true)
            }
        }
    }

    /** Upload een html-export van het rooster. */
    fun uploadHtml(bytes: ByteArray, name: String) {
        if (_state.value.uploading) return
        // The limit is 10 × 1024 × 1024 = 10,485,760 bytes. A file of exactly that size passes,
        // and one byte more is refused before any upload.
        if (bytes.size > 10 * 1024 * 1024) {
            _state.value = _state.value.copy(notice = "Dit bestand is groter dan 10 MB.", isError = true)
            return
        }
        _state.value = _state.value.copy(uploading = true, notice = null)
        viewModelScope.launch {
            try {
                // The email is null when there is no cached user, and it is passed on as null.
                val email = auth.cachedUser()?.email
                val resp = rosterRepository.uploadHtml(bytes, name, email)
                runCatching { auth.refreshMe() }
                runCatching { dndCoordinator.schedule() }
                runCatching { alarmCoordinator.reschedule() }
                _state.value = _state.value.copy(
                    uploading = false,
                    notice = resp.message ?: "Rooster geïmporteerd.",
                    isError = false,
                )
                load()
            } catch (e: ApiException) {
                _state.value = _state.value.copy(uploading = false, notice = e.message, isError = true)
            }
        }
    }

    /**
     * isError is left as is; every call that sets a notice also sets isError.
     */
    fun dismissNotice() { _state.value = _state.value.copy(notice = null) }

    /** "Opnieuw" on a notice: drops it and loads the roster state again. */
    fun retry() {
        dismissNotice()
        load()
    }

    /** Meld een (upload-)fout die in de UI ontstond, zodat die getoond wordt. */
    fun reportFileError(message: String) {
        // The busy flags are not touched, so an upload that is running stays marked as running.
        _state.value = _state.value.copy(notice = message, isError = true)
    }

    /** De opgeslagen iCal-URL, alleen voor een Zermelo-koppeling. */
    private fun linkedUrl(roster: RosterStateDto): String =
        if (roster.platform == "zermelo") roster.zermeloIcalUrl.orEmpty() else ""
}
