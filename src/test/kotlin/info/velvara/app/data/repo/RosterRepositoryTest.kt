/*
 * apiFor is the shared helper that builds the API client against a MockWebServer.
 * RosterRepositoryTest checks three iCal calls in order: fetching the link, rotating it, and
 * connecting a roster platform with a trimmed link. The recorded requests are then compared
 * against what each call should send.
 */
package info.velvara.app.data.repo

import info.velvara.app.data.api.ApiClient
import info.velvara.app.data.auth.CookieStorage
import info.velvara.app.data.auth.PersistentCookieJar
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** Builds the API client against a local server; shared by the repository tests. */
internal fun apiFor(server: MockWebServer) = run {
    // Set only while the client is built, and cleared again in the same expression so later tests
    // don't inherit it.
    System.setProperty("velvara.baseUrl", server.url("/").toString())
    // Storage that keeps nothing, so no cookies persist between requests.
    val none = object : CookieStorage {
        override fun put(key: String, value: String) {}
        override fun remove(key: String) {}
        override fun all() = emptyMap<String, String>()
        override fun clearCookies() {}
    }
    // The unauthorized and MFA callbacks are no-ops, and the demo check is left to its default.
    ApiClient(PersistentCookieJar(none), {}, {}).api.also { System.clearProperty("velvara.baseUrl") }
}

class RosterRepositoryTest {
    private val server = MockWebServer()
    /**
     * apiFor runs at field initialisation, before the test body. Calling server.url starts the
     * MockWebServer if it is not already running.
     */
    private val roster = RosterRepository(apiFor(server))

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun icalLinkIsFetchedAndRotatedAndConnectSendsTheTrimmedLink() = runBlocking {
        server.enqueue(MockResponse().setBody("""{"url":"https://h/api/ical/feed/a","webcal":"webcal://h/api/ical/feed/a"}"""))
        server.enqueue(MockResponse().setBody("""{"message":"Nieuwe link gemaakt.","url":"https://h/api/ical/feed/b"}"""))
        server.enqueue(MockResponse().setBody("""{"message":"Gekoppeld."}"""))
        assertEquals("webcal://h/api/ical/feed/a", roster.icalToken().webcal)
        assertEquals("https://h/api/ical/feed/b", roster.rotateIcalToken().url)
        // The surrounding spaces are removed before sending, as the request body check below
        // confirms.
        assertEquals("Gekoppeld.", roster.connect("zermelo", "  https://school/ical  ").message)
        // Cutting at the last space drops the HTTP version from the request line, leaving only
        // method and path.
        assertEquals("GET /api/ical/token", server.takeRequest().requestLine.substringBeforeLast(' '))
        assertEquals("POST /api/ical/token/rotate", server.takeRequest().requestLine.substringBeforeLast(' '))
        server.takeRequest().run {
            assertEquals("/api/roster/zermelo/connect", path)
            assertEquals("""{"url":"https://school/ical"}""", body.readUtf8())
        }
    }
}
