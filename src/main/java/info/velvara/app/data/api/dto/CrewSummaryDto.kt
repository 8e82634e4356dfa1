package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class CrewSummaryDto(
    val crewId: String? = null,
    val displayName: String? = null,
    val isOwner: Boolean = false,
    val memberCount: Int = 0,
    /** Most members the crew can hold. */
    val sizeCap: Int = 12,
) {
    val id: String get() = crewId.orEmpty()

    /** The user's role in this crew as shown on the Crews screen. */
    val myRole: String get() = if (isOwner) "eigenaar" else "lid"

    /**
     * Blank or null displayName falls back to the id text before the first '-'.
     */
    val name: String
        get() = displayName?.takeIf { it.isNotBlank() } ?: id.substringBefore('-')
}
