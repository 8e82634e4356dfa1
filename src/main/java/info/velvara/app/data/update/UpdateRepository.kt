package info.velvara.app.data.update

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Haalt metadata van beschikbare updates op uit `downloads/version.json`
 * onder de basis-URL.
 */
class UpdateRepository(
    private val baseUrl: String = "https://app-host.example/",
    private val json: Json,
) {
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Haalt de huidige `version.json` op. Werpt bij netwerkfouten een
     * IOException en bij een ongeldig antwoord een [IllegalStateException].
     */
    suspend fun fetch(): UpdateInfo = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + "/downloads/version.json")
            .header("Accept", "application/json")
            .build()
        client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) {
                throw IllegalStateException("Server gaf ${resp.code}")
            }
            val body = resp.body?.string() ?: throw IllegalStateException("Leeg antwoord")
            // Begrenst de lengte van het antwoord voordat het geparsed wordt.
            if (body.length > MAX_BODY_BYTES) {
                throw IllegalStateException("Updatebestand is te groot")
            }
            json.decodeFromString(UpdateInfo.serializer(), body)
        }
    }

    private companion object {
        /** Maximale lengte van `version.json`. */
        const val MAX_BODY_BYTES: Int = 64 * 1024
    }
}
