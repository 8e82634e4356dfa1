package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/**
 * Response of the push recovery dismiss call.
 * @param ok server acknowledgement.
 */
@Serializable
data class PushRecoveryDismissResponse(
    val ok: Boolean = false,
)
