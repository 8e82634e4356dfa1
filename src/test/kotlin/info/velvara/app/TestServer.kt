package info.velvara.app

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import info.velvara.app.di.AppContainer
import okhttp3.Cookie
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf

/**
 * Starts a local server answering by path ("GET /api/auth/me" or "/api/auth/me" to [MockResponse]; unknown: 404) and points the app at it.
 * Every request is also added to [seen], if given, as "METHOD /path body".
 */
fun startTestServer(routes: Map<String, MockResponse> = emptyMap(), seen: MutableList<String>? = null): MockWebServer = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            seen?.add("${request.method} ${request.path} ${request.body.clone().readUtf8()}")
            val path = request.path.orEmpty().substringBefore('?')
            return routes["${request.method} $path"] ?: routes[path] ?: MockResponse().setResponseCode(404)
        }
    }
    start()
    System.setProperty("velvara.baseUrl", url("/").toString())
}

fun json(body: String, code: Int = 200): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

/** The container that VelvaraApp created for this test. */
val container: AppContainer get() = ApplicationProvider.getApplicationContext<VelvaraApp>().container

/** Gives the app a session cookie for [server], as after a sign-in. */
fun AppContainer.signInCookie(server: MockWebServer) {
    val url = server.url("/")
    cookieJar.saveFromResponse(url, listOf(Cookie.parse(url, "sid=s1; Max-Age=3600; Path=/")!!))
}

/** Waits (running the main looper) until [done] holds, for work the app does on background threads. */
fun waitUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

private val days = listOf("Maandag", "Dinsdag", "Woensdag", "Donderdag", "Vrijdag", "Zaterdag", "Zondag")

/** A user with the same [lessons] (JSON objects) on every day of the week. */
fun user(lessons: String, extra: String = "") =
    """{"email":"alex@school.nl","naam":"Alex Test"$extra,"weeklySchedule":{""" +
        days.joinToString(",") { "\"$it\":[$lessons]" } + "}}"
