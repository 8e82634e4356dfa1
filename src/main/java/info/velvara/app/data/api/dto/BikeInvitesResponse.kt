/*
 * Wraps a list of invite entries; a missing invites key decodes as an empty list.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class BikeInvitesResponse(
    val invites: List<BikeInviteDto> = emptyList(),
)
