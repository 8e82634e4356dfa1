package info.velvara.app.data.api

import info.velvara.app.data.api.dto.ErrorBody
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import retrofit2.HttpException
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Kaartet de foutrespons `{error: string, code?: string}` om naar een stabiele [ApiException]
 * plus een-NL-gebruikerstekst. Decodeert de `ErrorBody` zelf vanuit de ruwe body.
 */
object ApiErrorMapper {

    /**
     * Lenient decoding: unknown fields are ignored and absent nullable fields read as null, so a
     * partial or extended error body still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true; explicitNulls = false }

    /** Maakt van een HTTP-status + ruwe body een [ApiException]. */
    fun fromHttp(status: Int, body: String?, retryAfter: String? = null): ApiException {
        // A null, blank or non-JSON body gives a null err instead of throwing, and the
        // status-based default text is used.
        val err = runCatching {
            body?.takeIf { it.isNotBlank() }?.let { json.decodeFromString<ErrorBody>(it) }
        }.getOrNull()
        val message = err?.error?.takeIf { it.isNotBlank() }

        // Only the delta-seconds form is read, so " 30 " gives 30. An HTTP-date or any other text
        // gives null.
        val retryAfterSeconds = retryAfter?.trim()?.toLongOrNull()

        // Branch order matters. A 403 carrying both mfaRequired and school_not_verified becomes
        // MfaRequired. Other 403s fall through to Http, which alone keeps the code,
        // retryAfterSeconds and emailSuggestion.
        return when {
            status == 401 -> ApiException.Unauthorized(
                message ?: "Je sessie is verlopen. Log opnieuw in.",
            )

            status == 403 && err?.mfaRequired == true -> ApiException.MfaRequired(
                message ?: "Tweestapsverificatie is nodig.",
            )

            status == 403 && err?.code == "school_not_verified" -> ApiException.SchoolNotVerified(
                message ?: "Verifieer eerst je school.",
            )

            else -> ApiException.Http(
                status = status,
                message = message ?: defaultMessage(status),
                code = err?.code,
                retryAfterSeconds = retryAfterSeconds,
                emailSuggestion = err?.emailSuggestion,
                needsConfirmation = err?.needsConfirmation == true,
            )
        }
    }

    /**
     * Maakt van een willekeurige [Throwable] uit een API-call een [ApiException]:
     * - HttpException → fromHttp() met body
     * - IOException / UnknownHostException / SocketTimeoutException → Network
     * - SerializationException → Parse
     * - anderen → Http(0, message, cause = throwable)
     */
    fun fromThrowable(throwable: Throwable): ApiException {
        // Already an ApiException — pass through
        if (throwable is ApiException) return throwable

        // HttpException uit Retrofit: body en Retry-After-header doorgeven
        if (throwable is HttpException) {
            // A failed body read is swallowed so the status code still maps.
            val body = runCatching { throwable.response()?.errorBody()?.string() }.getOrNull()
            val retryAfter = throwable.response()?.headers()?.get("Retry-After")
            return fromHttp(throwable.code(), body, retryAfter)
        }

        // Non-HTTP failures: Network for any I/O error, Parse for bad JSON.
        return when {
            throwable is UnknownHostException || throwable is SocketTimeoutException ->
                ApiException.Network(cause = throwable)

            throwable is IOException -> ApiException.Network(cause = throwable)

            throwable is SerializationException -> ApiException.Parse(cause = throwable)

            else -> ApiException.Http(
                status = 0,
                message = throwable.message ?: "Onbekende fout.",
                cause = throwable,
            )
        }
    }

    /** Nette NL-standaardtekst per statuscode, voor als de server geen `error`-veld meestuurt. */
    private fun defaultMessage(status: Int): String = when (status) {
        400 -> "De gegevens kloppen niet. Controleer je invoer."
        401 -> "Je sessie is verlopen. Log opnieuw in."
        403 -> "Je hebt hier geen toegang toe."
        404 -> "Niet gevonden."
        409 -> "Dit is al gedaan."
        410 -> "Deze link is verlopen."
        422 -> "De inhoud kon niet worden verwerkt."
        429 -> "Je doet dit te snel. Probeer het zo opnieuw."
        500 -> "Velvara is even niet bereikbaar. Probeer het later opnieuw."
        502 -> "De roosterbron is even niet bereikbaar."
        503 -> "Deze functie is tijdelijk uitgeschakeld."
        else -> "Dat lukte niet. Probeer het opnieuw."
    }
}
