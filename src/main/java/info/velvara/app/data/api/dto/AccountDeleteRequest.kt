/*
 * Serializable request body holding one confirmation string, encoded under the key confirm.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class AccountDeleteRequest(
    val confirm: String,
)
