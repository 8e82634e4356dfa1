/*
 * Crew summary decoded by kotlinx.serialization; keys missing from the input fall back to null, 0
 * or false, and isOwner is read from is_owner.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ActivityCrewDto(
    val id: String? = null,
    val name: String? = null,
    val members: Int = 0,
    @SerialName("is_owner") val isOwner: Boolean = false,
)
