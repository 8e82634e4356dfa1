package info.velvara.app.ui

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** Answers each API path (without query) from [routes], 404 otherwise; keeps every POST. */
class JsonServer(val routes: MutableMap<String, String>) {
    val server = MockWebServer()
    val posts = java.util.concurrent.CopyOnWriteArrayList<Pair<String, String>>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty().removePrefix("/").substringBefore('?')
                if (request.method == "POST") posts += path to request.body.readUtf8()
                val body = routes[path] ?: return MockResponse().setResponseCode(404).setBody("{}")
                return MockResponse().setHeader("Content-Type", "application/json").setBody(body)
            }
        }
        server.start()
        System.setProperty("velvara.baseUrl", server.url("/").toString())
    }

    companion object {
        private val days = listOf("Maandag", "Dinsdag", "Woensdag", "Donderdag", "Vrijdag", "Zaterdag", "Zondag")

        /** A user with the same [lessons] (JSON objects) on every day of the week. */
        fun user(lessons: String, extra: String = "") =
            """{"email":"alex@school.nl","naam":"Alex Test"$extra,"weeklySchedule":{""" +
                days.joinToString(",") { "\"$it\":[$lessons]" } + "}}"
    }
}
