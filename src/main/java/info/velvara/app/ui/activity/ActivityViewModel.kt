/*
 * Loads status and events from the repository into one observable state, starting as soon as the
 * view model is built. Each load fetches both side by side. A part that loads replaces the stored
 * one, a failed part keeps its old value, and an error shows only when nothing is available.
 */
package info.velvara.app.ui.activity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import info.velvara.app.data.api.ApiException
import info.velvara.app.data.api.dto.ActivityEventDto
import info.velvara.app.data.api.dto.ActivityStatusResponse
import info.velvara.app.data.repo.ActivityRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ActivityViewModel(private val repository: ActivityRepository) : ViewModel() {

    private val _state = MutableStateFlow(ActivityUiState())
    val state: StateFlow<ActivityUiState> = _state.asStateFlow()

    init {
        load(initial = true)
    }

    fun load(initial: Boolean = false) {
        // Drops a call made while a fetch is running, because the flag is cleared only when that
        // fetch finishes.
        if (_state.value.refreshing) return
        // The full loading state is used only on the first load before any status exists, so later
        // refreshes keep the shown content.
        _state.value = _state.value.copy(loading = initial && _state.value.status == null, refreshing = true, error = null)
        viewModelScope.launch {
            // Fetch both endpoints in parallel; a failure on one still lets
            // the other be shown. An error is surfaced only if nothing loaded.
            var status: ActivityStatusResponse? = null
            // Starts from the list already shown, so a failed events call keeps it.
            var events: List<ActivityEventDto> = _state.value.events
            var error: String? = null
            try {
                coroutineScope {
                    // A failed call keeps its server message for the error shown when nothing
                    // loaded; the status call's message goes first.
                    val statusJob = async { runCatching { repository.status() }.onFailure { if (it is ApiException) error = it.message }.getOrNull() }
                    val eventsJob = async { runCatching { repository.events() }.onFailure { if (it is ApiException) error = error ?: it.message }.getOrNull() }
                    status = statusJob.await()
                    eventsJob.await()?.let { events = it.events }
                }
            } catch (t: ApiException) {
                error = t.message
            }
            // Example: both calls fail while three events are already stored, so no error is
            // shown; with an empty stored list the error appears.
            error = if (status == null && events.isEmpty()) {
                error ?: "Je status kon niet worden geladen."
            } else {
                null
            }
            // A failed status call keeps the earlier status.
            _state.value = _state.value.copy(
                loading = false,
                refreshing = false,
                error = error,
                status = status ?: _state.value.status,
                events = events,
            )
        }
    }
}
