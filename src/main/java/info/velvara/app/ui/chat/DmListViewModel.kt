/*
 * Keeps the DM list screen state in a StateFlow and loads contacts from the chat repository at
 * construction and on every load call; each update copies the current state, so the typed email
 * survives reloads.
 */
package info.velvara.app.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import info.velvara.app.data.api.ApiException
import info.velvara.app.data.repo.ChatRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class DmListViewModel(private val chatRepository: ChatRepository) : ViewModel() {
    private val _state = MutableStateFlow(DmListUiState())
    val state: StateFlow<DmListUiState> = _state.asStateFlow()

    init {
        load()
    }

    fun load() {
        // Sets loading and clears any earlier error before the coroutine starts, while contacts
        // from the previous load stay shown.
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            try {
                val contacts = chatRepository.contacts()
                _state.value = _state.value.copy(loading = false, contacts = contacts)
            } catch (e: ApiException) {
                // Only ApiException is caught here, and the contacts keep their last value.
                _state.value = _state.value.copy(loading = false, error = e.message)
            }
        }
    }

    fun setNewEmail(value: String) {
        _state.value = _state.value.copy(newEmail = value)
    }
}
