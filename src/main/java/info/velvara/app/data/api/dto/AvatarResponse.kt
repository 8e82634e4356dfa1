/*
 * Decodes a reply whose two fields may each be absent.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AvatarResponse(
    val message: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
)
