package info.velvara.app.data.auth

import info.velvara.app.data.api.dto.UserDto

/** Process-wide session state. */
public sealed interface SessionState {
  /**
   * Initial value of SessionController.state until a login outcome is set.
   */
  public data object Loading : SessionState

  public data object LoggedOut : SessionState

  /**
   * Entered through setMfaRequired, which also persists the pending flag.
   */
  public data object MfaRequired : SessionState

  /** [fromCache] true when the user is shown from the local cache. */
  public data class LoggedIn(val user: UserDto, val fromCache: Boolean = false) : SessionState
}
