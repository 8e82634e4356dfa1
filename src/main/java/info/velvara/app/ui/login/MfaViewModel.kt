/*
 * Drives the MFA screen by keeping one MfaUiState in a StateFlow and replacing it with copies as
 * the user types, switches mode or submits. Verification and the passkey handoff run as coroutines
 * on viewModelScope, calling AuthRepository and writing the result back into state.
 */
package info.velvara.app.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import info.velvara.app.data.api.ApiException
import info.velvara.app.data.repo.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MfaViewModel(private val auth: AuthRepository) : ViewModel() {

    private val _state = MutableStateFlow(MfaUiState())
    val state: StateFlow<MfaUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // If the profile call fails, runCatching discards the error and hasPasskeys keeps its
            // default false.
            runCatching { auth.mfaProfile() }.onSuccess { p ->
                _state.value = _state.value.copy(hasPasskeys = p.hasPasskeys)
            }
        }
    }

    fun setCode(value: String) {
        val s = _state.value
        val filtered = if (s.backupMode) {
            // Backup codes are uppercased, stripped to letters and digits and capped at 12, so
            // "ab-12 cd" becomes "AB12CD".
            value.uppercase().filter { it.isLetterOrDigit() }.take(12)
        } else {
            // TOTP input keeps only digits, up to 6, so "12 34 567" becomes "123456".
            value.filter { it.isDigit() }.take(6)
        }
        _state.value = s.copy(code = filtered, error = null)
    }

    fun toggleBackup() {
        val s = _state.value
        // The code is cleared because text filtered under one mode's rules may not fit the
        // other's.
        _state.value = s.copy(backupMode = !s.backupMode, code = "", error = null)
    }

    fun verify() {
        val s = _state.value
        // Repeated taps are ignored while a request is in flight.
        if (s.loading) return
        if (s.code.isBlank()) {
            _state.value = s.copy(error = "Vul je code in.")
            return
        }
        _state.value = s.copy(loading = true, error = null)
        viewModelScope.launch {
            try {
                // Uses the snapshot s, so the mode and code sent are the ones present when verify
                // was called.
                if (s.backupMode) auth.verifyBackupCode(s.code) else auth.verifyTotp(s.code)
                _state.value = _state.value.copy(loading = false)
            } catch (e: ApiException) {
                // Re-reads _state.value instead of s, so changes made during the request are kept.
                _state.value = _state.value.copy(loading = false, error = e.message)
            }
        }
    }

    /** Starts the passkey handoff and stores the returned URL; failures are
     *  surfaced via error. */
    fun startPasskey() {
        val s = _state.value
        if (s.passkeyLoading) return
        _state.value = s.copy(passkeyLoading = true, error = null)
        viewModelScope.launch {
            try {
                val url = auth.startMfaHandoff()
                _state.value = _state.value.copy(passkeyLoading = false, handoffUrl = url)
            } catch (e: ApiException) {
                // HTTP 404 or 501 is shown as passkeys being unavailable; other API errors show
                // their own message.
                val msg = if (e is ApiException.Http && (e.status == 404 || e.status == 501)) {
                    "Passkey-login is nog niet beschikbaar; gebruik je code."
                } else {
                    e.message
                }
                _state.value = _state.value.copy(passkeyLoading = false, error = msg)
            }
        }
    }

    fun clearHandoff() {
        _state.value = _state.value.copy(handoffUrl = null)
    }
}
