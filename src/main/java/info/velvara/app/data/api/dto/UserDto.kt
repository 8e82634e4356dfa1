/*
 * Holds one user's account, school, notification, security and schedule data as decoded by
 * kotlinx.serialization, with snake_case JSON keys mapped through @SerialName. Every field has a
 * default, so a payload that leaves fields out still decodes. Lessons and crews are decoded into
 * LessonDto and CrewSummaryDto lists. The three getter-only properties at the end have no backing
 * field, so they are not serialized and are recomputed from naam and email on every access.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Gebruikersgegevens van de API. Ontbrekende velden krijgen hun default.
 */
@Serializable
data class UserDto(
    val email: String? = null,
    val naam: String? = null,
    val klas: String? = null,
    val joinedCrew: String? = null,
    val isCrewOwner: Boolean = false,
    val hasFixedSchedule: Boolean = false,
    val eindTijd: String? = null,
    val richting: String? = null,
    val bio: String? = null,
    /** Bewaard als JsonElement zodat de vorm van de waarde de deserialisatie
     *  niet breekt; de UI kan eruit halen wat nodig is. */
    @SerialName("favorite_activities") val favoriteActivities: JsonElement? = null,
    @SerialName("subschool_id") val subschoolId: String? = null,
    @SerialName("school_id") val schoolId: String? = null,
    @SerialName("school_verified") val schoolVerified: Boolean = false,
    @SerialName("bike_friend_email") val bikeFriendEmail: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    @SerialName("show_avatar") val showAvatar: Boolean = true,
    @SerialName("push_notifications_enabled") val pushNotificationsEnabled: Boolean = false,
    @SerialName("push_categories") val pushCategories: Map<String, Boolean>? = null,
    @SerialName("push_recovery_needed") val pushRecoveryNeeded: Boolean = false,
    val emailNotifications: Boolean = true,
    @SerialName("email_notify_lesuitval") val emailNotifyLesuitval: Boolean = true,
    @SerialName("email_notify_leswijzigingen") val emailNotifyLeswijzigingen: Boolean = true,
    @SerialName("email_notify_mode") val emailNotifyMode: String? = null,
    @SerialName("show_vrij_status") val showVrijStatus: Boolean = false,
    @SerialName("fiets_forecast_enabled") val fietsForecastEnabled: Boolean = false,
    @SerialName("fiets_minuten") val fietsMinuten: Int = 0,
    @SerialName("bike_prikbord_push") val bikePrikbordPush: Boolean = true,
    @SerialName("crew_status_detail") val crewStatusDetail: Int = 0,
    /** Bewaard als JsonElement om elke JSON-vorm te verdragen. */
    @SerialName("panel_order") val panelOrder: JsonElement? = null,
    val scrapedAt: String? = null,
    val dailyLessons: List<LessonDto> = emptyList(),
    val weeklySchedule: Map<String, List<LessonDto>> = emptyMap(),
    val role: String? = null,
    @SerialName("tenant_id") val tenantId: String? = null,
    @SerialName("timeout_until") val timeoutUntil: String? = null,
    @SerialName("lesson_change_email") val lessonChangeEmail: String? = null,
    @SerialName("totp_enabled") val totpEnabled: Boolean = false,
    @SerialName("backup_codes_remaining") val backupCodesRemaining: Int = 0,
    @SerialName("has_passkeys") val hasPasskeys: Boolean = false,
    @SerialName("account_recreated") val accountRecreated: Boolean = false,
    @SerialName("mfa_verified") val mfaVerified: Boolean = true,
    val crews: List<CrewSummaryDto> = emptyList(),
    @SerialName("school_name") val schoolName: String? = null,
    @SerialName("school_domain") val schoolDomain: String? = null,
    @SerialName("mobile_auth") val mobileAuth: Boolean = false,
) {
    // Trims naam, and falls back to "daar" when naam is null, empty or only whitespace. For
    // example, "  Sanne de Vries " gives "Sanne de Vries", while "   " gives "daar".
    val displayName: String get() = naam?.trim()?.takeIf { it.isNotBlank() } ?: "daar"
    // Cuts the name at the first space character only. Because displayName is already trimmed, the
    // result is never empty. "Sanne de Vries" gives "Sanne", and a name with no space, including
    // the fallback "daar", is returned whole. Tabs are not treated as separators.
    val firstName: String get() = displayName.substringBefore(' ')
    // Gives callers a non-null String by turning a missing email into an empty one. Unlike
    // displayName, the value is not trimmed.
    val effectiveEmail: String get() = email.orEmpty()
}
