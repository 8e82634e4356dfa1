/*
 * Persists the user's settings in one Preferences DataStore and exposes them as a single
 * UserPreferences stream. Reads go through the preferences flow, which swaps unreadable storage
 * for empty preferences and fills each missing key with a fixed default. Writes go through one
 * suspend setter per field, and each setter runs a single edit transaction. The private Keys
 * object is where every key name and type is defined, so the reader and all setters share them.
 */
package info.velvara.app.data.local

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey as booleanKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey as intKey
import androidx.datastore.preferences.core.longPreferencesKey as longKey
import androidx.datastore.preferences.core.stringPreferencesKey as stringKey
import androidx.datastore.preferences.preferencesDataStore
import info.velvara.app.domain.model.PaletteName
import info.velvara.app.domain.model.ThemeMode
import info.velvara.app.domain.model.UserPreferences
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * The file name "velvara" holds all stored settings, so changing it starts from empty
 * preferences. The top-level delegate keeps one DataStore per process.
 */
private val Context.dataStore by preferencesDataStore("velvara")

/** Directe DataStore-toegang voor de gebruikersvoorkeuren. */
class SettingsStore(private val context: Context) {

    // Enum fields are stored as constant names. If the stored text matches no constant, valueOf
    // throws and runCatching falls back, so a theme name unknown to ThemeMode yields AUTO instead
    // of failing the flow. Nullable fields stay null when their key is absent. Numeric fields
    // default to 30 and 5 minutes, 0L and 0.
    val preferences: Flow<UserPreferences> = context.dataStore.data
        .catch { e ->
            // Een corrupte/onleesbare DataStore-file geeft IOException. Emit lege voorkeuren (defaults)
            // en ga door; andere fouten worden doorgegooid.
            if (e is IOException) emit(emptyPreferences())
            else throw e
        }
        .map { p ->
            UserPreferences(
                themeMode = runCatching { ThemeMode.valueOf(p[Keys.themeMode] ?: "AUTO") }.getOrDefault(ThemeMode.AUTO),
                palette = runCatching { PaletteName.valueOf(p[Keys.palette] ?: "ORANJE") }.getOrDefault(PaletteName.ORANJE),
                alarmEnabled = p[Keys.alarmEnabled] ?: false,
                alarmOverrideTime = p[Keys.alarmOverride],
                alarmLeadMinutes = p[Keys.alarmLead] ?: 30,
                alarmSnoozeMinutes = p[Keys.alarmSnooze] ?: 5,
                dndEnabled = p[Keys.dndEnabled] ?: false,
                dndActiveByApp = p[Keys.dndActive] ?: false,
                dndScheduledFor = p[Keys.dndScheduledFor],
                pushToken = p[Keys.pushToken],
                lastUpdateCheckAt = p[Keys.lastUpdateCheck] ?: 0L,
                skippedUpdateVersionCode = p[Keys.skippedUpdateVersion] ?: 0,
            )
        }

    // Setters store enum values via name, which matches the valueOf lookup in preferences. Each
    // edit is one atomic transaction and returns the resulting Preferences.
    suspend fun setThemeMode(mode: ThemeMode) = context.dataStore.edit { it[Keys.themeMode] = mode.name }
    suspend fun setPalette(palette: PaletteName) = context.dataStore.edit { it[Keys.palette] = palette.name }
    suspend fun setAlarmEnabled(enabled: Boolean) = context.dataStore.edit { it[Keys.alarmEnabled] = enabled }
    // A null argument removes the key rather than storing a marker, so preferences then reports
    // alarmOverrideTime as null. The two other nullable setters below follow the same rule.
    suspend fun setAlarmOverride(time: String?) = context.dataStore.edit { if (time == null) it.remove(Keys.alarmOverride) else it[Keys.alarmOverride] = time }
    // There is no range check here: any Int, including zero or a negative value, is stored and
    // read back unchanged.
    suspend fun setAlarmLead(minutes: Int) = context.dataStore.edit { it[Keys.alarmLead] = minutes }
    suspend fun setAlarmSnooze(minutes: Int) = context.dataStore.edit { it[Keys.alarmSnooze] = minutes }
    suspend fun setDndEnabled(enabled: Boolean) = context.dataStore.edit { it[Keys.dndEnabled] = enabled }
    suspend fun setDndActiveByApp(active: Boolean) = context.dataStore.edit { it[Keys.dndActive] = active }
    suspend fun setDndScheduledFor(value: String?) =
        context.dataStore.edit { if (value == null) it.remove(Keys.dndScheduledFor) else it[Keys.dndScheduledFor] = value }
    suspend fun setPushToken(token: String?) =
        context.dataStore.edit { if (token == null) it.remove(Keys.pushToken) else it[Keys.pushToken] = token }
    suspend fun setLastUpdateCheckAt(value: Long) = context.dataStore.edit { it[Keys.lastUpdateCheck] = value }
    suspend fun setSkippedUpdateVersionCode(value: Int) = context.dataStore.edit { it[Keys.skippedUpdateVersion] = value }

    // The quoted names are the keys in the stored file. Renaming one makes existing values
    // unreachable, and preferences then returns that field's default.
    private object Keys {
        val themeMode = stringKey("theme_mode")
        val palette = stringKey("palette")
        val alarmEnabled = booleanKey("alarm_enabled")
        val alarmOverride = stringKey("alarm_override")
        val alarmLead = intKey("alarm_lead")
        val alarmSnooze = intKey("alarm_snooze")
        val dndEnabled = booleanKey("dnd_enabled")
        val dndActive = booleanKey("dnd_active_by_app")
        val dndScheduledFor = stringKey("dnd_scheduled_for")
        val pushToken = stringKey("push_token")
        val lastUpdateCheck = longKey("last_update_check")
        val skippedUpdateVersion = intKey("skipped_update_version")
    }
}
