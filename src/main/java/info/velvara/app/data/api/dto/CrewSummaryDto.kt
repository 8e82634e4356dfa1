package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class CrewSummaryDto(
    val crewId: String? = null,
    val displayName: String? = null,
    val isOwner: Boolean = false,
    val memberCount: Int = 0,
) {
    val id: String get() = crewId.orEmpty()

    /**
     * Blank or null displayName falls back to the id text before the first '-'.
     */
    val name: String
        get() = displayName?.takeIf { it.isNotBlank() } ?: id.substringBefore('-')
}
