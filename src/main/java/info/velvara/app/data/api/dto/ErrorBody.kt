package info.velvara.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Error body from the server. */
@Serializable
data class ErrorBody(
    val error: String? = null,
    val code: String? = null,
    @SerialName("mfa_required") val mfaRequired: Boolean = false,
    @SerialName("email_paused") val emailPaused: Boolean = false,
    val emailSuggestion: String? = null,
    val needsConfirmation: Boolean = false,
)
