/*
 * Serializable payload for one bike-morning entry; every field has a default, so JSON missing any
 * key still decodes, yielding null or empty lists.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class BikeMorningDto(
    val day: String? = null,
    val start: String? = null,
    val departure: String? = null,
    val travelMinutes: Int? = null,
    val bufferMinutes: Int? = null,
    val friendsSameStart: List<String> = emptyList(),
    val friends: List<BikeMorningFriendDto> = emptyList(),
)
