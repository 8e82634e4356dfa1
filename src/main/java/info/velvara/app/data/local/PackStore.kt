/*
 * Stores each account's packing state as JSON in private SharedPreferences, keyed by a normalized
 * email. stateFor reads the "state:" entry. If that entry is missing or fails to decode, stateFor
 * falls back to migrateLegacy. migrateLegacy turns an older "items:" map of label to PackItem
 * lists into a PackStateDto, and saves it so later reads find the new key.
 */
package info.velvara.app.data.local

import android.content.Context
import android.content.SharedPreferences
import info.velvara.app.data.api.dto.PackStateDto
import info.velvara.app.domain.PackSubjects
import java.util.Locale
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class PackStore(
    context: Context,
    private val json: Json,
) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Opgeslagen paklijst; bij ontbrekende of onleesbare staat wordt de oude lijst gemigreerd. */
    fun stateFor(email: String): PackStateDto? {
        val stateKey = stateKey(email)
        prefs.getString(stateKey, null)?.let { raw ->
            return runCatching {
                json.decodeFromString(PackStateDto.serializer(), raw)
            }.getOrElse {
                // The unreadable entry is removed before migrating, so a failed migration leaves
                // no broken state behind and the result may be null.
                prefs.edit().remove(stateKey).apply()
                migrateLegacy(email)
            }
        }
        return migrateLegacy(email)
    }

    fun saveState(email: String, state: PackStateDto) {
        val encoded = json.encodeToString(PackStateDto.serializer(), state)
        prefs.edit()
            .putString(stateKey(email), encoded)
            .apply()
    }

    fun clearAccount(email: String) {
        prefs.edit()
            .remove(stateKey(email))
            .remove(legacyKey(email))
            .apply()
    }

    fun clearAll() {
        prefs.edit().clear().apply()
    }

    private fun stateKey(email: String) = "state:${account(email)}"

    private fun legacyKey(email: String) = "items:${account(email)}"

    private fun account(email: String): String =
        email.lowercase(Locale("nl")).trim().ifBlank { "demo" }

    /** Zet de oude lijst (per vaklabel) om naar de nieuwe staat en slaat die op. */
    private fun migrateLegacy(email: String): PackStateDto? {
        val legacyKey = legacyKey(email)
        val raw = prefs.getString(legacyKey, null) ?: return null
        val legacy = runCatching {
            json.decodeFromString(MapSerializer(String.serializer(), ListSerializer(PackItem.serializer())), raw)
        }.getOrNull() ?: return null
        // The legacy entry is deleted as soon as it decodes, even when nothing usable survives, so
        // it is never migrated twice.
        prefs.edit().remove(legacyKey).apply()
        val byKey = linkedMapOf<String, List<String>>()
        legacy.forEach { (label, items) ->
            val key = PackSubjects.key(PackSubjects.label(label))
            // Labels that map to the same key overwrite each other, and the later label wins.
            if (key.isBlank()) return@forEach
            // Names are trimmed and blanks are dropped before the first MAX_ITEMS are kept.
            byKey[key] = items.map { it.name.trim() }.filter { it.isNotBlank() }.take(MAX_ITEMS)
        }
        // With no usable lists nothing is saved and null is returned.
        if (byKey.isEmpty()) return null
        val state = PackStateDto(1, 0L, byKey)
        saveState(email, state)
        return state
    }

    private companion object {
        const val PREFS_NAME = "velvara_pack_v1"
        const val MAX_ITEMS = 12
    }
}
