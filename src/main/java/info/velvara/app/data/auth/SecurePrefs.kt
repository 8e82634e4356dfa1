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
public class SecurePrefs private constructor(private val prefs: SharedPreferences) {

  /**
   * Any read failure reads as absent.
   */
  public fun get(key: String): String? = runCatching { prefs.getString(key, null) }.getOrNull()

  /**
   * apply() writes asynchronously and errors are swallowed, so a failed write is silent.
   */
  public fun put(key: String, value: String): Unit =
    runCatching { prefs.edit().putString(key, value).apply() }.let { }

  public fun remove(key: String): Unit =
    runCatching { prefs.edit().remove(key).apply() }.let { }

  public fun clear(): Unit = runCatching { prefs.edit().clear().apply() }.let { }

  public fun keys(): Set<String> =
    runCatching { prefs.all.keys.toSet() }.getOrElse { emptySet() }

  public fun all(): Map<String, String> =
    runCatching {
        // Non-string values are skipped; callers only ever see string entries.
        prefs.all.entries
          .mapNotNull { (k, v) -> (v as? String)?.let { k to it } }
          .toMap()
      }
      .getOrElse { emptyMap() }

  public companion object {
    private const val FILE = "velvara_secure"

    public fun create(context: Context): SecurePrefs {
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
