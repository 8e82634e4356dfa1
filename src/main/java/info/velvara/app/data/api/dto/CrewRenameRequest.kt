/*
 * Serializable crew id and display name pair with no defaults, so decoding needs both keys.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class CrewRenameRequest(
    val crewId: String,
    val displayName: String,
)
