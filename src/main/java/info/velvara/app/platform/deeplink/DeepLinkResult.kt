package info.velvara.app.platform.deeplink

/**
 * Wat een deep link oplevert. Puur gegevens.
 *
 * We onderscheiden 4 takken:
 *  - [AuthCode] — een magic-link `code`.
 *  - [Open] — een deep link die in de app zelf landt (primaire routes).
 *  - [Web] — een deep link zonder app-equivalent: de app levert de
 *    pad-string terug.
 *  - [Ignore] — geen geldige / herkende invoer.
 */
sealed interface DeepLinkResult {
    /**
     * Only built by parse when the code is non-blank.
     */
    data class AuthCode(val code: String) : DeepLinkResult
    data class Open(val route: String) : DeepLinkResult
    /**
     * The path may carry a query, as in "/dashboard?moderation=1".
     */
    data class Web(val path: String) : DeepLinkResult
    data object Ignore : DeepLinkResult
}
