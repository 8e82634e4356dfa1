/*
 * Holds the user's theme, alarm, dnd, push-token and update-check settings as one immutable value
 * with a default for every field.
 */
package info.velvara.app.domain.model

/**
 * Nullable strings default to null, meaning unset.
 */
data class UserPreferences(
    val themeMode: ThemeMode = ThemeMode.AUTO,
    val palette: PaletteName = PaletteName.ORANJE,
    val alarmEnabled: Boolean = false,
    val alarmOverrideTime: String? = null,
    val alarmLeadMinutes: Int = 30,
    val alarmSnoozeMinutes: Int = 5,
    val dndEnabled: Boolean = false,
    val dndActiveByApp: Boolean = false,
    val dndScheduledFor: String? = null,
    val pushToken: String? = null,
    val lastUpdateCheckAt: Long = 0L,
    val skippedUpdateVersionCode: Int = 0,
)
