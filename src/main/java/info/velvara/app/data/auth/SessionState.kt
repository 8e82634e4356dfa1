package info.velvara.app.data.auth

import info.velvara.app.data.api.dto.UserDto

/** Process-wide session state. */
sealed interface SessionState {
  /**
   * Initial value of SessionController.state until a login outcome is set.
   */
  data object Loading : SessionState

  data object LoggedOut : SessionState

  /**
   * Entered through setMfaRequired, which also persists the pending flag.
   */
  data object MfaRequired : SessionState

  /** [fromCache] true when the user is shown from the local cache. */
  data class LoggedIn(val user: UserDto, val fromCache: Boolean = false) : SessionState
}
