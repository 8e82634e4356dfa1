/*
 * Exercises the API client wired to a real SessionController, to check how responses change the
 * session. A 401 on me() clears the cookie and signs out, a 403 with mfa_required switches to
 * MfaRequired, a 429 carries Retry-After, and a stopped server gives a network error. In demo mode
 * every call is answered locally. The base URL property must be set before ApiClient is built, and
 * it is cleared after each test.
 */
package info.velvara.app.data.api

import info.velvara.app.data.api.dto.AccountDeleteRequest
import info.velvara.app.data.api.dto.FietsMinutenRequest
import info.velvara.app.data.api.dto.SigninRequest
import info.velvara.app.data.auth.PersistentCookieJar
import info.velvara.app.data.auth.SecurePrefs
import info.velvara.app.data.auth.SessionController
import info.velvara.app.data.auth.SessionState
import info.velvara.app.data.auth.SessionStore
import info.velvara.app.data.auth.SharedPrefsCookieStorage
import info.velvara.app.data.local.JsonCache
import info.velvara.app.data.local.PackStore
import info.velvara.app.di.DemoData
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The API client wired to the session as the app wires it, against a local server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ApiClientTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh server.
     */
    private val server = MockWebServer()
    private lateinit var session: SessionController
    private lateinit var api: VelvaraApi

    @Before
    fun setUp() {
        server.start()
        System.setProperty("velvara.baseUrl", server.url("/").toString())
        val ctx = RuntimeEnvironment.getApplication()
        val prefs = SecurePrefs.create(ctx)
        val jar = PersistentCookieJar(SharedPrefsCookieStorage(prefs))
        val json = Json { ignoreUnknownKeys = true }
        session = SessionController(SessionStore(prefs), jar, JsonCache(ctx, json), PackStore(ctx, json))
        // The session receives the client's 401 and MFA signals, and the client asks the session
        // whether demo mode is on.
        api = ApiClient(jar, session::onUnauthorized, session::setMfaRequired, session::isDemo).api
    }

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty("velvara.baseUrl")
    }

    private fun reply(code: Int, body: String = "{}") = server.enqueue(MockResponse().setResponseCode(code).setBody(body))
    /**
     * Runs the call through safeApi and returns the mapped error. If the call succeeds, the null
     * result fails the cast and the test fails.
     */
    private fun fails(block: suspend () -> Unit): ApiException =
        runBlocking { runCatching { safeApi { block() } }.exceptionOrNull() as ApiException }

    @Test
    fun sessionCookieIsKeptUntilA401SignsOut() {
        reply(401, """{"error":"Onjuiste e-mail of wachtwoord."}""")
        // The message is taken from the JSON error field. This failed sign-in leaves the state at
        // Loading, unlike the 401 on me() further down.
        assertEquals("Onjuiste e-mail of wachtwoord.", fails { api.signin(SigninRequest("a@b.nl", "x")) }.message)
        assertEquals(SessionState.Loading, session.state.value)

        // The Set-Cookie header of the successful sign-in is what puts sid into the jar.
        server.enqueue(MockResponse().setBody("{}").addHeader("Set-Cookie", "sid=abc; Path=/; Max-Age=3600"))
        runBlocking { api.signin(SigninRequest("a@b.nl", "goed")) }
        assertTrue(session.hasCookie())
        reply(200, """{"email":"a@b.nl","naam":"Sam"}""")
        assertEquals("Sam", runBlocking { api.me() }.displayName)
        // Skips the two sign-in requests, so the third request taken is me(), which must carry the
        // stored cookie.
        server.takeRequest(); server.takeRequest()
        assertEquals("sid=abc", server.takeRequest().getHeader("Cookie"))

        // A bodiless 401 on an ordinary call maps to Unauthorized, signs out and empties the
        // cookie jar.
        reply(401)
        assertTrue(fails { api.me() } is ApiException.Unauthorized)
        assertEquals(SessionState.LoggedOut, session.state.value)
        assertFalse(session.hasCookie())
    }

    @Test
    fun mfaRateLimitAndOfflineMapToTheirOwnErrors() {
        reply(403, """{"error":"Tweestapsverificatie is nodig.","mfa_required":true}""")
        assertTrue(fails { api.me() } is ApiException.MfaRequired)
        assertEquals(SessionState.MfaRequired, session.state.value)

        // There is no body here, so the message is the client's own text. Retry-After 30 arrives
        // as 30L seconds.
        server.enqueue(MockResponse().setResponseCode(429).addHeader("Retry-After", "30"))
        (fails { api.me() } as ApiException.Http).run {
            assertEquals("Je doet dit te snel. Probeer het zo opnieuw." to 30L, message to retryAfterSeconds)
        }
        // A 403 without mfa_required becomes a plain Http error carrying the server's code, and it
        // does not reset the earlier MfaRequired state.
        reply(403, """{"error":"Geen toegang.","code":"forbidden"}""")
        assertEquals("forbidden", (fails { api.me() } as ApiException.Http).code)
        assertEquals(SessionState.MfaRequired, session.state.value)

        // Once the server is stopped, connections fail, and that maps to Network with a fixed
        // offline message.
        server.shutdown()
        val offline = fails { api.me() }
        assertTrue(offline is ApiException.Network)
        assertEquals("Je bent offline. Controleer je internetverbinding.", offline.message)
    }

    @Test
    fun demoModeAnswersEveryScreenLocally() = runBlocking {
        // From here on, calls are answered from DemoData without using the network.
        session.startDemo(DemoData.user())
        assertEquals("Sanne de Vries", api.me().displayName)
        assertEquals(7, api.me().weeklySchedule.getValue("Maandag").size)
        assertEquals("302", api.me().weeklySchedule.getValue("Maandag").first().lokaal)
        assertEquals(listOf(1, 2), api.homework().items.map { it.id })
        assertEquals("Rekenmachine", api.homework().items.first().bringItems.first().name)
        assertTrue(api.homework().classSharing!!.available)
        assertEquals("Mo El Amrani", api.bikeStatus().primaryFriend?.friendName)
        assertEquals(4, api.crewMembers("4v2-demo").members.size)
        assertEquals("4v2-demo", api.crewMine().joinedCrew)
        assertEquals(2, api.prikbord("4v2-demo").posts.size)
        assertTrue(api.rosterState().linked)
        assertTrue(api.schoolStatus().schoolVerified)
        assertEquals("Mediawijsheid", api.todayStatement().statement?.category)
        assertEquals("zermelo", api.activityStatus().roster.platform)
        assertEquals(12L, api.dmContacts().contacts.first().conversationId)
        assertEquals(15, api.setFietsMinuten(FietsMinutenRequest(15)).fietsMinuten)
        // Proves none of the demo answers above reached the server.
        assertEquals(0, server.requestCount)
        // Account deletion is refused in demo mode as an Http 503 and is not faked.
        val off = fails { api.requestAccountDeletion(AccountDeleteRequest("demo@demo.example")) } as ApiException.Http
        assertEquals(503 to "Demo-modus: netwerk is uitgeschakeld.", off.status to off.message)
    }
}
