/*
 * Drives the container's session flow against a MockWebServer that answers from the routes map,
 * keyed by request path. Each test sets a cookie and routes, calls restore, then reads
 * container.sessionState, the cookie store and the user cache. Routes are added after the server
 * starts, so the tests rely on each request being looked up when it arrives.
 */
package info.velvara.app.di

import info.velvara.app.container
import info.velvara.app.data.api.dto.UserDto
import info.velvara.app.data.auth.SessionState
import info.velvara.app.json
import info.velvara.app.signInCookie
import info.velvara.app.startTestServer
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Restoring the session on start, server refusals and logout, through the app's container. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    /**
     * Maps a path to its canned response; entries added or replaced mid-test change what the
     * server answers next.
     */
    private val routes = mutableMapOf<String, MockResponse>()
    private lateinit var server: MockWebServer

    @Before fun setUp() { server = startTestServer(routes) }
    @After fun tearDown() = server.shutdown()

    /**
     * Blocks until bootstrap finishes, so the state asserted next is the settled one.
     */
    private fun restore() = runBlocking { container.bootstrap() }

    @Test
    fun restoreWithoutCookieAsksNothingAndShowsLogin() {
        restore()
        assertEquals(SessionState.LoggedOut, container.sessionState.value)
        // Zero requests shows that without a stored cookie the profile endpoint is not asked at
        // all.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun restoreWithCookieLoadsTheUserAndKeepsItWhenTheServerIsDown() {
        container.signInCookie(server)
        routes["/api/auth/me"] = json("""{"email":"sam@school.nl","naam":"Sam","klas":"4B"}""")
        restore()
        val state = container.sessionState.value as SessionState.LoggedIn
        assertEquals("Sam", state.user.naam)
        assertFalse(state.fromCache)
        // The stored cookie is sent with the profile request as sid=s1.
        assertEquals("sid=s1", server.takeRequest().getHeader("Cookie"))
        assertEquals("Sam", container.cache.loadUser()?.naam)

        server.shutdown()
        // With the server down, the same restore falls back to the user cached by the first
        // restore, flagged fromCache.
        restore()
        val offline = container.sessionState.value as SessionState.LoggedIn
        assertTrue(offline.fromCache)
        assertEquals("sam@school.nl", offline.user.email)
    }

    @Test
    fun serverRefusalsSignOutOrAskForTheSecondFactor() {
        container.signInCookie(server)
        container.cache.saveUser(UserDto(email = "sam@school.nl"))
        // A 403 whose body sets mfa_required maps to MfaRequired rather than LoggedOut, even with
        // a cached user.
        routes["/api/auth/me"] = json("""{"error":"mfa","mfa_required":true}""", 403)
        restore()
        assertEquals(SessionState.MfaRequired, container.sessionState.value)

        // Any other endpoint answering 401 ends the session (pack data kept, cookies and user gone).
        routes["/api/roster/state"] = json("""{"error":"nope"}""", 401)
        // runCatching keeps the test going whether or not the refused call throws; only its
        // effects on session and cache are checked.
        runCatching { runBlocking { container.roster.state() } }
        assertEquals(SessionState.LoggedOut, container.sessionState.value)
        assertFalse(container.session.hasCookie())
        assertNull(container.cache.loadUser())
    }

    @Test
    fun logoutEndsTheSessionEvenWhenTheServerFails() {
        container.signInCookie(server)
        routes["/api/auth/me"] = json("""{"email":"sam@school.nl"}""")
        routes["/auth/logout"] = MockResponse().setResponseCode(500)
        restore()
        assertTrue(container.sessionState.value is SessionState.LoggedIn)

        runBlocking { container.logout() }
        assertEquals(SessionState.LoggedOut, container.sessionState.value)
        assertFalse(container.session.hasCookie())
        assertNull(container.cache.loadUser())
        // The first recorded request is bootstrap's profile call; it is taken and dropped, so the
        // next one is the logout.
        server.takeRequest()
        assertEquals("/auth/logout", server.takeRequest().path)
    }
}
