/*
 * Declares one kotlinx.serialization data holder, with paired "my" and "friend" fields and no
 * logic of its own.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object that lacks any key still decodes and the key
 * takes null or false; the minute counts stay null rather than zero.
 */
@Serializable
data class BikeFriendDto(
    val friendName: String? = null,
    val friendEmail: String? = null,
    val match: Boolean = false,
    val sameStart: Boolean = false,
    val sameEnd: Boolean = false,
    val myTime: String? = null,
    val friendTime: String? = null,
    val myEnd: String? = null,
    val friendEnd: String? = null,
    val message: String? = null,
    val myMinutes: Int? = null,
    val friendMinutes: Int? = null,
    val myDeparture: String? = null,
    val friendDeparture: String? = null,
    val myLastRefresh: String? = null,
    val friendLastRefresh: String? = null,
)
