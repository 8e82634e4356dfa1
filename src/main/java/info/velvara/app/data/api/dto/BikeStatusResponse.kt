/*
 * Describes a bike status reply decoded with kotlinx.serialization; every field has a default, so
 * absent keys decode to it, and primaryFriend merges the friends list with the flat single-friend
 * fields.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class BikeStatusResponse(
    val linked: Boolean = false,
    val friends: List<BikeFriendDto> = emptyList(),
    val friendName: String? = null,
    val friendEmail: String? = null,
    val match: Boolean = false,
    val message: String? = null,
    val fietsMinuten: Int = 0,
    val myDeparture: String? = null,
    val myStart: String? = null,
    val myLastRefresh: String? = null,
    val morning: BikeMorningDto? = null,
) {
    /**
     * Uses the first friends entry; only when the list is empty does it build one from the flat
     * fields, and yields null if friendEmail is also null.
     */
    val primaryFriend: BikeFriendDto? get() = friends.firstOrNull()
        ?: friendEmail?.let { email ->
            BikeFriendDto(
                friendName = friendName,
                friendEmail = email,
                match = match,
                message = message,
                myMinutes = fietsMinuten,
                myDeparture = myDeparture,
                myLastRefresh = myLastRefresh,
            )
        }
}
