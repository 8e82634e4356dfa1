package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/**
 * Request body carrying a TOTP verification code.
 */
@Serializable
data class TotpVerifyRequest(
    val code: String,
)
