/*
 * Runs the sign-in lifecycle: it calls the remote API, stores the returned user through JsonCache
 * and pushes each outcome into SessionController, whose state is exposed here as a StateFlow. At
 * startup, restore chooses between the demo, no-cookie, live and cached-fallback paths. The TOTP,
 * backup-code and mobile-code flows each end in refreshMe, which fetches me(), saves the user and
 * marks the session logged in. An MFA-required error moves the session into its MFA state instead
 * of logging in. Demo sessions skip the network for restore, refresh and logout, and they reject
 * account deletion.
 */
package info.velvara.app.data.repo

import info.velvara.app.data.api.ApiException
import info.velvara.app.data.api.VelvaraApi
import info.velvara.app.data.api.dto.AccountDeleteRequest
import info.velvara.app.data.api.dto.AuthConfigResponse
import info.velvara.app.data.api.dto.BackupCodeVerifyRequest
import info.velvara.app.data.api.dto.ForgotPasswordRequest
import info.velvara.app.data.api.dto.MobileExchangeRequest
import info.velvara.app.data.api.dto.SigninRequest
import info.velvara.app.data.api.dto.SignupRequest
import info.velvara.app.data.api.dto.TotpVerifyRequest
import info.velvara.app.data.api.dto.UserDto
import info.velvara.app.data.api.safeApi
import info.velvara.app.data.auth.SessionController
import info.velvara.app.data.auth.SessionState
import info.velvara.app.data.local.JsonCache
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.StateFlow

class AuthRepository(
    val api: VelvaraApi,
    private val session: SessionController,
    private val cache: JsonCache,
) {
    /**
     * Collectors see every transition made through the session calls below, because this is the
     * controller's own flow.
     */
    val state: StateFlow<SessionState> = session.state

    suspend fun restore() {
        // Demo mode never contacts the server; it is logged in exactly when a cached user exists.
        if (session.isDemo()) {
            val u = session.cachedUser()
            if (u != null) session.setLoggedIn(u) else session.setLoggedOut()
            return
        }
        if (!session.hasCookie()) {
            session.setLoggedOut()
            return
        }
        try {
            // If me() does not finish within 8,000 ms, withTimeoutOrNull returns null instead of
            // throwing.
            val me = withTimeoutOrNull(8_000) { safeApi { api.me() } }
            // A null here means a timeout, so a slow server falls back to the cached user (flagged
            // fromCache) or to logged out when nothing is cached.
            if (me != null) {
                cache.saveUser(me)
                session.setLoggedIn(me)
            } else {
                val cached = session.cachedUser()
                if (cached != null) session.setLoggedIn(cached, fromCache = true)
                else session.setLoggedOut()
            }
        } catch (e: ApiException) {
            // Unauthorized goes to onUnauthorized and MfaRequired to the MFA state. Any other
            // ApiException is treated like a timeout.
            when (e) {
                is ApiException.Unauthorized -> session.onUnauthorized()
                is ApiException.MfaRequired -> session.setMfaRequired()
                else -> {
                    // Overige fouten: blijf ingelogd op gecachete data.
                    val cached = session.cachedUser()
                    if (cached != null) session.setLoggedIn(cached, fromCache = true)
                    else session.setLoggedOut()
                }
            }
        }
    }

    suspend fun authConfig(): AuthConfigResponse = safeApi { api.authConfig() }

    suspend fun signIn(email: String, password: String): UserDto {
        try {
            safeApi { api.signin(SigninRequest(email.trim(), password)) }
            // The signin response is discarded. The profile comes from a separate me() call, and
            // both calls must succeed before anything is cached or the session is marked logged
            // in.
            val me = try {
                safeApi { api.me() }
            } catch (e: ApiException.Unauthorized) {
                // me() gaf 401 na een geslaagde signin: meld dat als laadfout van het profiel.
                throw ApiException.Http(
                    status = 0,
                    message = "Inloggen lukte, maar je profiel kon niet worden geladen. Probeer het opnieuw.",
                    cause = e,
                )
            }
            // Save to the cache before changing the state, so observers reacting to logged-in can
            // already read the stored user.
            cache.saveUser(me)
            session.setLoggedIn(me)
            return me
        } catch (e: ApiException.MfaRequired) {
            // MFA vereist: sessie markeren en de fout doorgeven.
            session.setMfaRequired()
            throw e
        }
    }

    suspend fun signUp(
        email: String,
        name: String,
        password: String,
        emailConfirmed: Boolean = false,
    ): String {
        val res = safeApi {
            api.signup(
                SignupRequest(
                    email = email.trim(),
                    naam = name.trim(),
                    password = password,
                    emailConfirmed = emailConfirmed,
                )
            )
        }
        // The server's message is preferred; the fixed text is used only when it is null.
        return res.message ?: "Check je e-mail om je account te activeren."
    }

    suspend fun forgotPassword(email: String): String {
        val res = safeApi { api.forgotPassword(ForgotPasswordRequest(email.trim())) }
        return res.message ?: "Als dit e-mailadres bekend is, ontvang je een bericht."
    }

    suspend fun verifyTotp(code: String): UserDto {
        safeApi { api.verifyTotpLogin(TotpVerifyRequest(code.trim())) }
        // verifyTotp, verifyBackupCode and exchangeMobileCode all rely on refreshMe to cache the
        // user and flip the session to logged in.
        return refreshMe()
    }

    suspend fun verifyBackupCode(code: String): UserDto {
        // Backup codes are trimmed and upper-cased before sending, so " ab12 " is sent as "AB12".
        safeApi { api.verifyBackupCode(BackupCodeVerifyRequest(code.trim().uppercase())) }
        return refreshMe()
    }

    suspend fun exchangeMobileCode(code: String): UserDto {
        try {
            safeApi { api.exchangeMobileCode(MobileExchangeRequest(code.trim())) }
        } catch (e: ApiException.Http) {
            // Only 404 and 501 are reworded, and they keep their status. Every other HTTP error is
            // rethrown unchanged.
            if (e.status == 404 || e.status == 501) {
                throw ApiException.Http(
                    e.status,
                    "Browser-login is nog niet beschikbaar; gebruik je wachtwoord.",
                )
            }
            throw e
        }
        return refreshMe()
    }

    suspend fun mfaProfile(): UserDto {
        // Unlike refreshMe, this neither caches the user nor changes the session state.
        return safeApi { api.me() }
    }

    suspend fun startMfaHandoff(): String {
        val handoff = safeApi { api.startMfaHandoff() }
        val raw = handoff.url?.takeIf { it.isNotBlank() }
            ?: throw ApiException.Http(0, "Passkey-login kon niet worden gestart.")
        // A value starting with "http" is returned as is. Anything else is treated as a path and
        // appended to the fixed https origin.
        return if (raw.startsWith("http")) raw else "https://app.example$raw"
    }

    suspend fun refreshMe(): UserDto {
        if (session.isDemo()) {
            // A demo session without a cached user throws Unauthorized instead of calling the API.
            val u = session.cachedUser() ?: throw ApiException.Unauthorized("Demo-sessie is verlopen.")
            session.setLoggedIn(u)
            return u
        }
        val me = safeApi { api.me() }
        cache.saveUser(me)
        session.setLoggedIn(me)
        return me
    }

    /** Vervangt alleen de gecachete gebruiker, zonder de sessie opnieuw als ingelogd te zetten. */
    suspend fun refreshMeCacheOnly(): UserDto {
        if (session.isDemo()) {
            return session.cachedUser() ?: throw ApiException.Unauthorized("Demo-sessie is verlopen.")
        }
        val me = safeApi { api.me() }
        cache.saveUser(me)
        return me
    }

    suspend fun logoutRemote() {
        // Demo sessions have no server session, so logout returns without a request.
        if (session.isDemo()) return
        // Fouten bij uitloggen op de server worden genegeerd.
        runCatching { api.logout() }
    }

    suspend fun requestAccountDeletion(email: String): String {
        // Rejected locally with status 400 before any request is made.
        if (session.isDemo()) throw ApiException.Http(400, "Dit kan niet in de demo.")
        val res = safeApi { api.requestAccountDeletion(AccountDeleteRequest(email)) }
        return res.message ?: "We hebben een bevestigingsmail gestuurd."
    }

    fun clearLocalSession() {
        // Local session data is cleared first, then the state is set to logged out.
        session.clearLocalSession()
        session.setLoggedOut()
    }

    fun cachedUser(): UserDto? = session.cachedUser()

    /**
     * Unlike refreshMeCacheOnly, this also marks the session logged in with the given user.
     */
    fun updateCached(user: UserDto) {
        cache.saveUser(user)
        session.setLoggedIn(user)
    }

    fun hasCookie(): Boolean = session.hasCookie()
}
