/*
 * Immutable snapshot of the MFA screen: code entry, backup mode, progress flags, error and passkey
 * handoff URL.
 */
package info.velvara.app.ui.login

data class MfaUiState(
    val code: String = "",
    val backupMode: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
    val hasPasskeys: Boolean = false,
    val passkeyLoading: Boolean = false,
    val handoffUrl: String? = null,
)
