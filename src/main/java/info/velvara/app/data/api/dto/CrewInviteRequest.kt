/*
 * Serializable holder for one required friendEmail string; decoding fails if that field is absent.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class CrewInviteRequest(
    val friendEmail: String
)
