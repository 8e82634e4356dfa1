package info.velvara.app.platform.deeplink

import android.net.Uri

/**
 * Routering van deep links. Puur functies zonder state.
 *
 *  - [parse]: breek een binnenkomende Android-deep-link-[Uri] in 1 van de
 *    [DeepLinkResult]-takken: `…://auth?code=…` (magic-link) en
 *    `…://open?path=…` (navigatie naar een app-scherm).
 *  - [routeForPath]: bouw uit een web-pad de juiste [DeepLinkResult].
 */
object DeepLinks {

    fun parse(uri: Uri?): DeepLinkResult {
        if (uri == null) return DeepLinkResult.Ignore
        // The host match ignores case; a missing host gives Ignore.
        return when (uri.host?.lowercase()) {
            "auth" -> {
                val code = uri.getQueryParameter("code")
                if (code.isNullOrBlank()) DeepLinkResult.Ignore else DeepLinkResult.AuthCode(code)
            }
            "open" -> routeForPath(uri.getQueryParameter("path"))
            else -> DeepLinkResult.Ignore
        }
    }

    fun routeForPath(rawPath: String?): DeepLinkResult {
        // Null, empty or blank input becomes "/dashboard", which ends at "today".
        val path = rawPath?.trim()?.takeIf { it.isNotBlank() } ?: "/dashboard"
        // Een volledige URL parsen we als web-URL; een pad plakken we aan de basis-URL.
        val target = runCatching {
            val abs = if (path.startsWith("http")) path else "https://app.example$path"
            Uri.parse(abs)
        }.getOrNull() ?: return DeepLinkResult.Open("today")
        val p = target.path

        // Login en registreren: een crew-uitnodiging gaat naar de join-route,
        // anders naar Vandaag.
        if (p?.startsWith("/login") == true || p?.startsWith("/register") == true) {
            val crewToken = target.getQueryParameter("crew")
            return if (!crewToken.isNullOrBlank()) {
                // Encoding keeps a token containing "/" or "?" inside one route segment.
                DeepLinkResult.Open("crew/join/" + Uri.encode(crewToken))
            } else {
                DeepLinkResult.Open("today")
            }
        }
        if (p?.startsWith("/dashboard") == true) {
            // Branches are checked in order: a panel wins over proposal, and proposal wins over
            // moderation.
            return when {
                // Samen-panelen mappen naar hun segment-index "0"/"1"/"2".
                target.getQueryParameter("panel") == "fiets" ->
                    DeepLinkResult.Open("samen?segment=0")
                target.getQueryParameter("panel") == "crew" ->
                    DeepLinkResult.Open("samen?segment=1")
                target.getQueryParameter("panel") == "prikbord" ->
                    DeepLinkResult.Open("samen?segment=2")
                target.getQueryParameter("proposal")?.isNotBlank() == true ->
                    DeepLinkResult.Open("schedule")
                // Moderatie heeft geen app-scherm en blijft een web-pad.
                target.getQueryParameter("moderation") != null ->
                    DeepLinkResult.Web("/dashboard?moderation=1")
                else -> DeepLinkResult.Open("today")
            }
        }
        // Any other path, or a null path, lands on "today".
        return DeepLinkResult.Open("today")
    }
}
