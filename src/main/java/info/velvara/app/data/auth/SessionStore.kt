package info.velvara.app.data.auth

/** Encrypted session bookkeeping outside the cookie jar (email, MFA flag). */
class SessionStore(private val prefs: SecurePrefs) {

  fun email(): String? = prefs.get(KEY_EMAIL)?.takeIf { it.isNotBlank() }

  fun setEmail(email: String) = prefs.put(KEY_EMAIL, email)

  /**
   * Only "1" counts as pending; an absent key means false.
   */
  fun mfaPending(): Boolean = prefs.get(KEY_MFA_PENDING) == "1"

  fun setMfaPending(pending: Boolean) {
    // False removes the key instead of storing a value.
    if (pending) prefs.put(KEY_MFA_PENDING, "1") else prefs.remove(KEY_MFA_PENDING)
  }

  /** Removes stored cookies, the email and the MFA flag. */
  fun clearSession() {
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
  fun clearAll() = prefs.clear()

  private companion object {
    const val KEY_EMAIL = "session_email"
    const val KEY_MFA_PENDING = "session_mfa_pending"
  }
}
