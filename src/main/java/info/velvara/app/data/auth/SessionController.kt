package info.velvara.app.data.auth

import info.velvara.app.data.api.ApiClient
import info.velvara.app.data.api.dto.UserDto
import info.velvara.app.data.local.JsonCache
import info.velvara.app.data.local.PackStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/** Process-wide session controller. */
class SessionController(
  private val sessionStore: SessionStore,
  private val cookieJar: PersistentCookieJar,
  private val cache: JsonCache,
  private val packStore: PackStore,
) {
  private val _state = MutableStateFlow<SessionState>(SessionState.Loading)
  val state: StateFlow<SessionState> = _state.asStateFlow()

  /**
   * Volatile because it is written and read from different threads.
   */
  @Volatile private var isDemo: Boolean = false

  fun isDemo(): Boolean = isDemo

  /** The API's own host, so the cookie checked is the one the API client sends. */
  private val baseUrl: HttpUrl get() = "${ApiClient.BASE_HOST}/".toHttpUrl()

  /** True when a session cookie is present. */
  fun hasCookie(): Boolean = !cookieJar.isEmpty(baseUrl)

  /** Demo mode: a local session for the given user. */
  fun startDemo(user: UserDto) {
    isDemo = true
    cache.saveUser(user)
    // A missing email is stored as blank, which SessionStore.email() reports as null.
    sessionStore.setEmail(user.email ?: "")
    _state.value = SessionState.LoggedIn(user)
  }

  fun cachedUser(): UserDto? = cache.loadUser()

  fun setLoggedIn(user: UserDto, fromCache: Boolean = false) {
    // A blank email leaves the previously stored email in place.
    if (!user.email.isNullOrBlank()) sessionStore.setEmail(user.email)
    // A completed login always ends any pending second-factor step.
    sessionStore.setMfaPending(false)
    _state.value = SessionState.LoggedIn(user, fromCache)
  }

  fun setMfaRequired() {
    sessionStore.setMfaPending(true)
    _state.value = SessionState.MfaRequired
  }

  fun setLoggedOut() {
    _state.value = SessionState.LoggedOut
  }

  /** Clears the local session (keeping pack data) and reports logged out. */
  fun onUnauthorized() {
    // On unauthorized responses pack data is kept; only an explicit teardown removes it.
    clearLocalSession(clearPack = false)
    _state.value = SessionState.LoggedOut
  }

  /**
   * Local teardown: session prefs, cookies and the user-scoped cache. Pack data is removed only
   * when [clearPack] is set.
   */
  fun clearLocalSession(clearPack: Boolean = true) {
    // Demo mode ends before storage is cleared, so isDemo() is false once teardown starts.
    isDemo = false
    sessionStore.clearSession()
    cookieJar.clear()
    cache.clearUserScoped()
    if (clearPack) packStore.clearAll()
  }

  /** Cookie header value for the base URL. */
  fun cookieHeader(): String = cookieJar.cookieHeader(baseUrl)
}
