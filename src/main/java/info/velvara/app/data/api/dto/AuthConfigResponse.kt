/*
 * Decodes an auth configuration reply; emailPaused reads the key email_paused and is false when
 * that key is absent.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AuthConfigResponse(
    @SerialName("email_paused")
    val emailPaused: Boolean = false,
    val message: String? = null,
)
