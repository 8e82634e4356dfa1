/*
 * Wraps the contact entries; a missing contacts key decodes to an empty list rather than null.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class DmContactsResponse(
    val contacts: List<DmContactDto> = emptyList(),
)
