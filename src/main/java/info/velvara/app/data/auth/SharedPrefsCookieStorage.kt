/*
 * Keeps cookies in SecurePrefs under a "cookie:" key prefix, so they share one store with other
 * keys yet can be listed and cleared on their own.
 */
package info.velvara.app.data.auth

class SharedPrefsCookieStorage(private val prefs: SecurePrefs) : CookieStorage {
  override fun put(key: String, value: String) = prefs.put(COOKIE_PREFIX + key, value)

  override fun remove(key: String) = prefs.remove(COOKIE_PREFIX + key)

  /**
   * Strips the prefix on the way out, e.g. "cookie:a|/|sid" becomes "a|/|sid".
   */
  override fun all(): Map<String, String> =
    prefs.all().filterKeys { it.startsWith(COOKIE_PREFIX) }.mapKeys {
      it.key.removePrefix(COOKIE_PREFIX)
    }

  override fun clearCookies() {
    prefs.keys().filter { it.startsWith(COOKIE_PREFIX) }.forEach { prefs.remove(it) }
  }

  private companion object {
    const val COOKIE_PREFIX = "cookie:"
  }
}
