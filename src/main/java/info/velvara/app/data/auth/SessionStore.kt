package info.velvara.app.data.auth

/** Encrypted session bookkeeping outside the cookie jar (email, MFA flag). */
public class SessionStore(private val prefs: SecurePrefs) {

  public fun email(): String? = prefs.get(KEY_EMAIL)?.takeIf { it.isNotBlank() }

  public fun setEmail(email: String): Unit = prefs.put(KEY_EMAIL, email)

  /**
   * Only "1" counts as pending; an absent key means false.
   */
  public fun mfaPending(): Boolean = prefs.get(KEY_MFA_PENDING) == "1"

  public fun setMfaPending(pending: Boolean) {
    // False removes the key instead of storing a value.
    if (pending) prefs.put(KEY_MFA_PENDING, "1") else prefs.remove(KEY_MFA_PENDING)
  }

  /** Removes stored cookies, the email and the MFA flag. */
  public fun clearSession() {
    // This prefix matches SharedPrefsCookieStorage, so cookies kept in the same prefs are cleared
    // too.
    prefs.keys().filter { it.startsWith("cookie:") }.forEach {
      prefs.remove(it)
    }
    prefs.remove(KEY_EMAIL)
    prefs.remove(KEY_MFA_PENDING)
  }

  /**
   * Wipes every key, including cookies.
   */
  public fun clearAll(): Unit = prefs.clear()

  private companion object {
    const val KEY_EMAIL = "session_email"
    const val KEY_MFA_PENDING = "session_mfa_pending"
  }
}
