package info.velvara.app.ui.login

/**
 * suggestion is the address the server offers for a likely typo; successMessage switches the
 * screen to its "Check je e-mail" view.
 */
data class RegisterUiState(
    val name: String = "",
    val email: String = "",
    val password: String = "",
    val loading: Boolean = false,
    val error: String? = null,
    val suggestion: String? = null,
    val emailPaused: Boolean = false,
    val pauseMessage: String? = null,
    val successMessage: String? = null,
)
