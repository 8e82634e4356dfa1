package info.velvara.app

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource
import java.util.concurrent.CopyOnWriteArrayList

/** MockWebServer that answers "METHOD /path" from [routes] (else 404) and points the app at itself. */
class StubApi : ExternalResource() {
    val server = MockWebServer()
    val routes = java.util.concurrent.ConcurrentHashMap<String, MockResponse>()
    /** "METHOD /path body" of every request, in order. */
    val seen = CopyOnWriteArrayList<String>()

    fun json(key: String, body: String, code: Int = 200) {
        routes[key] = MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)
    }

    override fun before() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val key = "${request.method} ${request.path}"
                seen += "$key ${request.body.readUtf8()}"
                return routes[key] ?: MockResponse().setResponseCode(404).setBody("""{"error":"niet gevonden"}""")
            }
        }
        server.start()
        System.setProperty("velvara.baseUrl", server.url("/").toString())
    }

    override fun after() = server.shutdown()
}
