/*
 * Builds one OkHttp client that shares the persistent cookie jar, with a Retrofit service on top
 * of it. Requests pass two interceptors in order: the first adds headers and, in demo mode,
 * answers /api/ calls locally; the second reports 401 as unauthorized and a 403 with an MFA marker
 * as MFA required.
 */
package info.velvara.app.data.api

import info.velvara.app.BuildConfig
import info.velvara.app.data.auth.PersistentCookieJar
import info.velvara.app.di.DemoResponses
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Bouwt de HTTP- en Retrofit-client; cookies lopen via [PersistentCookieJar].
 */
class ApiClient(
    cookieJar: PersistentCookieJar,
    onUnauthorized: () -> Unit,
    onMfaRequired: () -> Unit,
    private val isDemo: () -> Boolean = { false },
    baseUrl: String = "$BASE_HOST/",
) {
    /** Gedeelde JSON-configuratie voor alle endpoints. */
    val json: Json = Json {
        // Unknown fields are skipped, null or invalid input for fields with defaults takes the
        // default, and null properties are omitted when encoding.
        ignoreUnknownKeys = true
        coerceInputValues = true
        explicitNulls = false
        isLenient = true
    }

    private val userAgent = "VelvaraAndroid/2.0.0-beta13"

    val client: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .addInterceptor { chain ->
            val request = chain.request().newBuilder()
                .header("Accept", "application/json")
                .header("User-Agent", userAgent)
                .build()
            // isDemo is checked per request; a local response never calls proceed, so the status
            // interceptor below never sees it.
            if (isDemo() && request.url.encodedPath.startsWith("/api/")) {
                // Demo-modus: /api/-verzoeken worden lokaal beantwoord zonder netwerk.
                val demoBody = DemoResponses.body(request.method, request.url.encodedPath, json)
                val body = demoBody
                    ?: """{"error":"Demo-modus: netwerk is uitgeschakeld."}"""
                Response.Builder()
                    .request(request)
                    .protocol(Protocol.HTTP_1_1)
                    .code(if (demoBody != null) 200 else 503)
                    .message(if (demoBody != null) "OK" else "Demo")
                    .body(body.toResponseBody("application/json".toMediaType()))
                    .build()
            } else chain.proceed(request)
        }
        // Meld 401 en 403 met mfa_required, behalve bij de auth- en 2fa-endpoints zelf.
        .addInterceptor { chain ->
            val response = chain.proceed(chain.request())
            val path = chain.request().url.encodedPath
            // Substring matches, so any path containing one of these fragments is exempt from both
            // callbacks.
            val isAuthExchange = path.contains("/api/auth/signin") ||
                path.contains("/api/auth/signup") ||
                path.contains("/api/auth/mobile/exchange") ||
                path.contains("/api/2fa/")
            if (!isAuthExchange && response.code == 401) {
                onUnauthorized()
            } else if (!isAuthExchange && response.code == 403) {
                // Peeks up to 8 KiB without consuming the body, so Retrofit can still read it; a
                // failed read gives an empty string and no callback.
                val bodyText = runCatching { response.peekBody(8 * 1024).string() }.getOrDefault("")
                // Ruime detectie: de body moet "mfa_required" en "true" bevatten.
                if (bodyText.contains("\"mfa_required\"") && bodyText.contains("true")) {
                    onMfaRequired()
                }
            }
            response
        }
        .build()

    val api: VelvaraApi = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(VelvaraApi::class.java)

    companion object {
        /** API host without trailing slash: the `velvara.baseUrl` setting, else [BuildConfig.BASE_URL]. */
        val BASE_HOST: String
            get() = (System.getProperty("velvara.baseUrl") ?: BuildConfig.BASE_URL).trimEnd('/')
    }
}
