/*
 * Serializable record of a platform's status; snake_case input keys map to camelCase properties
 * through SerialName.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults when keys are absent: platform "none", linked false, null timestamps and zero
 * lessonsToday.
 */
@Serializable
data class ActivityRosterDto(
    val platform: String = "none",
    @SerialName("platform_label") val platformLabel: String = "Niet gekoppeld",
    val linked: Boolean = false,
    @SerialName("last_refresh") val lastRefresh: String? = null,
    @SerialName("scraped_at") val scrapedAt: String? = null,
    @SerialName("lessons_today") val lessonsToday: Int = 0,
)
