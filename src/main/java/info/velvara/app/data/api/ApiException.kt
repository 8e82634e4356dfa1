package info.velvara.app.data.api

/**
 * Getypeerde fout voor de API. De server antwoordt `{error: string, code?: string}`; we
 * vertalen elke niet-2xx-respons + netwerkfout naar één van deze types, met de één-NL-`error`-tekst
 * als [message]. ViewModels matchen op het type om het juiste scherm/dialoog te tonen.
 */
sealed class ApiException(open override val message: String, cause: Throwable? = null) : Exception(message, cause) {

    /** Generieke HTTP-fout (niet-2xx) met de server-`error` én -`code`. */
    class Http(
        val status: Int,
        override val message: String,
        val code: String? = null,
        val retryAfterSeconds: Long? = null,
        val emailSuggestion: String? = null,
        val needsConfirmation: Boolean = false,
        cause: Throwable? = null,
    ) : ApiException(message, cause)

    /** 401 — sessie verlopen / niet ingelogd. */
    class Unauthorized(message: String = "Je sessie is verlopen. Log opnieuw in.") :
        ApiException(message)

    /** 403 met `mfaRequired` — het account heeft 2FA en de flow moet een extra stap vragen. */
    class MfaRequired(message: String = "Tweestapsverificatie is nodig.") :
        ApiException(message)

    /** 403 `school_not_verified` — de school is nog niet geverifieerd. */
    class SchoolNotVerified(message: String = "Verifieer eerst je school.") :
        ApiException(message)

    /** IOException / timeout / DNS — de gebruiker is waarschijnlijk offline. */
    class Network(message: String = "Je bent offline. Controleer je internetverbinding.", cause: Throwable? = null) :
        ApiException(message, cause)

    /** JSON-decoding mislukte. */
    class Parse(message: String = "De server stuurde een onverwacht antwoord.", cause: Throwable? = null) :
        ApiException(message, cause)
}
