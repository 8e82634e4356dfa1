package info.velvara.app.ui.alarm

import info.velvara.app.data.api.dto.RosterStateDto
import info.velvara.app.data.api.dto.UserDto
import info.velvara.app.domain.AlarmPlan
import info.velvara.app.domain.model.UserPreferences

/** Alles dat de UI van het alarm-scherm nodig heeft. */
data class AlarmSettingsUiState(
    val loading: Boolean = true,
    val prefs: UserPreferences = UserPreferences(),
    val user: UserDto? = null,
    val roster: RosterStateDto? = null,
    /** Het volgende alarm, als we die kunnen uitrekenen. */
    val nextPlan: AlarmPlan? = null,
    // Toestemmingen.
    val exactAllowed: Boolean = false,
    val notificationsAllowed: Boolean = false,
    val fullScreenAllowed: Boolean = true,
    val dndAccess: Boolean = false,
    val batteryUnrestricted: Boolean = false,
    val notice: String? = null,
    val noticeError: Boolean = false,
    val actionLoading: Boolean = false,
    /** Set when the last action failed for want of a permission the user still has to give. */
    val needsPermissionRequest: Boolean = false,
    /** Cleared when a refresh starts. */
    val lastRefreshOffline: Boolean = false,
) {
    /** Of er een rooster is: gekoppeld, vast, of met minstens één les in het weekrooster. */
    val hasSchedule: Boolean
        get() = roster?.linked == true ||
            user?.hasFixedSchedule == true ||
            user?.weeklySchedule?.values.orEmpty().any { it.isNotEmpty() }
}
