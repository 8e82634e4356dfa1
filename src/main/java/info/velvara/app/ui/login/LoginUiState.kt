/*
 * Immutable state for the login and password-reset screens. By default the fields are empty,
 * nothing is loading and no messages show.
 */
package info.velvara.app.ui.login

data class LoginUiState(
    val email: String = "",
    val password: String = "",
    val loading: Boolean = false,
    val error: String? = null,
    val emailPaused: Boolean = false,
    val pauseMessage: String? = null,
    val forgotOpen: Boolean = false,
    val forgotEmail: String = "",
    val forgotLoading: Boolean = false,
    val forgotMessage: String? = null,
    val forgotError: String? = null,
)
