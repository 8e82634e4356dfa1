/*
 * Serializable cooldown status read from snake_case keys, where absent keys decode as not on
 * cooldown with zero time remaining.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CooldownResponse(
    @SerialName("on_cooldown") val onCooldown: Boolean = false,
    @SerialName("remaining_ms") val remainingMs: Long = 0,
    @SerialName("remaining_minutes") val remainingMinutes: Int = 0
)
