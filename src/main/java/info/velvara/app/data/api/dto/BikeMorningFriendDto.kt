/*
 * Serializable record of one friend's morning bike details; every property has a default, so
 * absent fields decode as null or false.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class BikeMorningFriendDto(
    val name: String? = null,
    val email: String? = null,
    val start: String? = null,
    val departure: String? = null,
    val sameStart: Boolean = false,
    val lastRefresh: String? = null,
)
