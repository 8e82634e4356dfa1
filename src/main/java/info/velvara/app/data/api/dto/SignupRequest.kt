/*
 * Sign-up payload for kotlinx.serialization; email, naam and password are required, while
 * subschoolId and emailConfirmed fall back to defaults.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class SignupRequest(
    val email: String,
    val naam: String,
    val password: String,
    val subschoolId: String? = null,
    val emailConfirmed: Boolean = false,
)
