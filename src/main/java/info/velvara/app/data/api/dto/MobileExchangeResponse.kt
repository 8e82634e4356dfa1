/*
 * Holds a decoded JSON reply in which every field has a default, so absent keys still decode, and
 * mfaVerified reads the mfa_verified key.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MobileExchangeResponse(
    val message: String? = null,
    val user: UserDto? = null,
    @SerialName("mfa_verified") val mfaVerified: Boolean = false,
)
