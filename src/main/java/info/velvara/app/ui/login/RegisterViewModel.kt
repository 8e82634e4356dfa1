package info.velvara.app.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import info.velvara.app.data.api.ApiException
import info.velvara.app.data.repo.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Account creation. The server may answer with an email-typo suggestion; accepting it sends the
 * form again with the suggested address marked as confirmed.
 */
class RegisterViewModel(private val auth: AuthRepository) : ViewModel() {
    private val _state = MutableStateFlow(RegisterUiState())
    val state: StateFlow<RegisterUiState> = _state.asStateFlow()

    init {
        // Same best-effort notice as the login screen; a failed fetch leaves the form enabled.
        viewModelScope.launch {
            runCatching { auth.authConfig() }.onSuccess { cfg ->
                _state.value = _state.value.copy(
                    emailPaused = cfg.emailPaused,
                    pauseMessage = cfg.message.takeIf { cfg.emailPaused },
                )
            }
        }
    }

    fun setName(value: String) { _state.value = _state.value.copy(name = value, error = null) }
    fun setEmail(value: String) { _state.value = _state.value.copy(email = value, error = null, suggestion = null) }
    fun setPassword(value: String) { _state.value = _state.value.copy(password = value, error = null) }

    fun acceptSuggestion() {
        val suggestion = _state.value.suggestion ?: return
        _state.value = _state.value.copy(email = suggestion, suggestion = null, error = null)
        submit(confirmedEmail = true)
    }

    fun dismissSuggestion() { _state.value = _state.value.copy(suggestion = null) }

    fun submit(confirmedEmail: Boolean) {
        val s = _state.value
        if (s.loading || s.emailPaused) return
        _state.value = s.copy(loading = true, error = null)
        viewModelScope.launch {
            try {
                val message = auth.signUp(s.email, s.name, s.password, emailConfirmed = confirmedEmail)
                _state.value = _state.value.copy(loading = false, successMessage = message)
            } catch (e: ApiException) {
                val suggestion = (e as? ApiException.Http)?.emailSuggestion
                _state.value = _state.value.copy(
                    loading = false,
                    // A typo suggestion gets its own banner with the question, so no error repeats it.
                    error = e.message.takeIf { suggestion == null },
                    suggestion = suggestion,
                )
            }
        }
    }
}
