/*
 * Wraps one SharedPreferences in string-only get, put, remove and listing calls. Each call runs
 * inside runCatching, so a thrown error becomes null, an empty result or a silent no-op. Instances
 * come only from create, which picks the backing preferences once per call.
 */
package info.velvara.app.data.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Small encrypted key-value store (Jetpack Security) for the session cookie values and the
 * session email. Falls back to a plain SharedPreferences if the encrypted store can't be
 * created, so the app never hard-fails.
 */
class SecurePrefs private constructor(private val prefs: SharedPreferences) {

  fun get(key: String): String? = runCatching { prefs.getString(key, null) }.getOrNull()

  /**
   * let { } discards the Result so the call returns Unit; apply() writes in the background.
   */
  fun put(key: String, value: String) =
    runCatching { prefs.edit().putString(key, value).apply() }.let { }

  fun remove(key: String) =
    runCatching { prefs.edit().remove(key).apply() }.let { }

  fun clear() = runCatching { prefs.edit().clear().apply() }.let { }

  fun keys(): Set<String> =
    runCatching { prefs.all.keys.toSet() }.getOrElse { emptySet() }

  fun all(): Map<String, String> =
    runCatching {
        // Values that aren't Strings, such as a stored Boolean, are dropped from the map.
        prefs.all.entries
          .mapNotNull { (k, v) -> (v as? String)?.let { k to it } }
          .toMap()
      }
      .getOrElse { emptyMap() }

  companion object {
    private const val FILE = "velvara_secure"

    /**
     * If building the master key or opening the encrypted file throws, a plain file named FILE
     * plus "_fallback" is used, kept apart from the encrypted one.
     */
    fun create(context: Context): SecurePrefs {
      val prefs: SharedPreferences =
        runCatching {
            val masterKey =
              MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            EncryptedSharedPreferences.create(
              context,
              FILE,
              masterKey,
              EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
              EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
          }
          .getOrNull() ?: context.getSharedPreferences("${FILE}_fallback", Context.MODE_PRIVATE)
      return SecurePrefs(prefs)
    }
  }
}
