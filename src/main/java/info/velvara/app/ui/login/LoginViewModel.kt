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
 * Login screen state + sign-in logic.
 *
 * Loads an email-paused notice from the auth config, handles email + password sign-in, and
 * drives a separate **Wachtwoord vergeten** card that requests a password reset and shows the
 * reply as confirmation.
 */
class LoginViewModel(private val auth: AuthRepository) : ViewModel() {
    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state.asStateFlow()

    init {
        // Best-effort notice from the auth config. Purely informational and never blocking —
        // a failed fetch is swallowed and the form stays fully usable.
        viewModelScope.launch {
            runCatching { auth.authConfig() }.onSuccess { cfg ->
                _state.value = _state.value.copy(
                    emailPaused = cfg.emailPaused,
                    // The server message is only shown in the notice when email is paused.
                    pauseMessage = cfg.message.takeIf { cfg.emailPaused },
                )
            }
        }
    }

    /**
     * Editing either field clears the sign-in error.
     */
    fun setEmail(value: String) { _state.value = _state.value.copy(email = value, error = null) }
    fun setPassword(value: String) { _state.value = _state.value.copy(password = value, error = null) }

    fun showError(message: String?) { _state.value = _state.value.copy(error = message) }

    fun openForgot() {
        _state.value =
            _state.value.copy(
                forgotOpen = true,
                forgotEmail = _state.value.email, // prefill from the login field
                forgotMessage = null,
                forgotError = null,
            )
    }

    /**
     * Closing keeps forgotEmail and any reply; openForgot replaces the email and clears both.
     */
    fun closeForgot() { _state.value = _state.value.copy(forgotOpen = false) }

    fun setForgotEmail(value: String) { _state.value = _state.value.copy(forgotEmail = value, forgotError = null) }

    fun submit() {
        val s = _state.value
        if (s.loading) return
        if (s.email.isBlank() || s.password.isBlank()) {
            _state.value = s.copy(error = "Vul je e-mailadres en wachtwoord in.")
            return
        }
        // Setting loading before launching makes the guard above reject repeat submits until the
        // request ends.
        _state.value = s.copy(loading = true, error = null)
        viewModelScope.launch {
            try {
                // Only the email is trimmed; the password is sent exactly as typed.
                auth.signIn(s.email.trim(), s.password)
                _state.value = _state.value.copy(loading = false)
            } catch (e: ApiException) {
                // Copies the current state rather than s, so edits made while the request ran are
                // kept.
                _state.value = _state.value.copy(
                    loading = false,
                    error = when (e) {
                        is ApiException.Unauthorized -> "Onjuiste e-mail of wachtwoord."
                        is ApiException.MfaRequired -> null // no error text when a second factor is required
                        else -> e.message
                    },
                )
            }
        }
    }

    fun sendForgot() {
        val s = _state.value
        if (s.forgotLoading) return
        if (s.forgotEmail.isBlank()) {
            _state.value = s.copy(forgotError = "Vul je e-mailadres in.")
            return
        }
        // forgotMessage is cleared first so an earlier confirmation never shows during a new request.
        _state.value = s.copy(forgotLoading = true, forgotMessage = null, forgotError = null)
        viewModelScope.launch {
            try {
                // Uses the email captured before launch; the reply text becomes the confirmation
                // shown on the card.
                val neutral = auth.forgotPassword(s.forgotEmail.trim())
                _state.value = _state.value.copy(forgotLoading = false, forgotMessage = neutral)
            } catch (e: ApiException) {
                _state.value = _state.value.copy(forgotLoading = false, forgotError = e.message)
            }
        }
    }
}
