/*
 * Holds a deserialized schedule status, with defaults for absent fields and a derived chat-lock
 * flag.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class ScheduleStatusResponse(
    val type: String? = null,
    val chatLocked: Boolean = false,
    val isWeekday: Boolean = true,
    val currentTime: String? = null,
    val hasPersonalSchedule: Boolean = false,
    val personalStatus: String? = null,
) {
    /**
     * With a personal schedule, only personalStatus "LES" locks chat, whatever chatLocked says;
     * null or any other status unlocks it.
     */
    val effectiveChatLocked: Boolean
        get() = if (hasPersonalSchedule) personalStatus == "LES" else chatLocked
}
