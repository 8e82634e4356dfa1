/*
 * Holds an invite reply; missing JSON fields decode as null, or false for invited.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class BikeInviteResponse(
    val message: String? = null,
    val friendEmail: String? = null,
    val invited: Boolean = false,
)
