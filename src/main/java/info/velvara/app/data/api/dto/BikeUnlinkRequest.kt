/*
 * Serializable unlink request whose only field, friendEmail, defaults to null when omitted.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class BikeUnlinkRequest(
    val friendEmail: String? = null,
)
