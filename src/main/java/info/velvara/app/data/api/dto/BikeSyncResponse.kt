/*
 * Serializable sync reply whose fields all have defaults, so missing JSON keys still decode.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class BikeSyncResponse(
    val message: String? = null,
    val own: BikeSyncOwnDto? = null,
    val friends: List<BikeSyncFriendDto> = emptyList(),
)
