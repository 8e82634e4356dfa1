package info.velvara.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a response missing any key still decodes, and an absent flag reads
 * as unlinked. Because `platform` is lowercased, "Zermelo" still matches, while a null or
 * unrecognised platform always gives `linked` false, whatever flags are set.
 */
@Serializable
data class RosterStateDto(
    val email: String? = null,
    val domain: String? = null,
    @SerialName("tenant_configured") val tenantConfigured: Boolean = false,
    @SerialName("roster_platform") val rosterPlatform: String? = null,
    @SerialName("school_name") val schoolName: String? = null,
    @SerialName("zermelo_portal_url") val zermeloPortalUrl: String? = null,
    @SerialName("zermelo_linked") val zermeloLinked: Boolean = false,
    @SerialName("zermelo_ical_url") val zermeloIcalUrl: String? = null,
    @SerialName("somtoday_linked") val somtodayLinked: Boolean = false,
    // Magister counts as linked through any of these three flags.
    @SerialName("magister_linked") val magisterLinked: Boolean = false,
    @SerialName("magister_ical_linked") val magisterIcalLinked: Boolean = false,
    @SerialName("magister_html_upload") val magisterHtmlUpload: Boolean = false,
    @SerialName("magister_school_url") val magisterSchoolUrl: String? = null,
) {
    /** Lowercased roster platform name, or `none` when no platform is set. */
    val platform: String get() = rosterPlatform?.lowercase() ?: "none"

    /** Whether the roster of the current platform is linked. */
    val linked: Boolean
        get() = when (platform) {
            "zermelo" -> zermeloLinked
            "somtoday" -> somtodayLinked
            "magister" -> magisterLinked || magisterIcalLinked || magisterHtmlUpload
            else -> false
        }
}
