/*
 * Every field defaults to null, so any missing key decodes as null instead of failing.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PrikbordPostDto(
    val id: String? = null,
    val naam: String? = null,
    val email: String? = null,
    val text: String? = null,
    val timestamp: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null
)
