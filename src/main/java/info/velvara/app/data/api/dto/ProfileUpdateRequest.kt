package info.velvara.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Profile update payload. Every field is optional and defaults to null.
 * A field left at null is only written when the encoder is configured to
 * encode default values, so a request can carry just the fields being changed.
 */
@Serializable
data class ProfileUpdateRequest(
    val bio: String? = null,
    @SerialName("push_notifications_enabled") val pushNotificationsEnabled: Boolean? = null,
    val klas: String? = null,
    @SerialName("subschool_id") val subschoolId: String? = null,
    @SerialName("favorite_activities") val favoriteActivities: List<String>? = null,
    @SerialName("crew_status_detail") val crewStatusDetail: Boolean? = null,
    @SerialName("show_avatar") val showAvatar: Boolean? = null,
)
