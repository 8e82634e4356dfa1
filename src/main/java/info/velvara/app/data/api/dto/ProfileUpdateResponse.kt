/*
 * Models the decoded JSON reply to a profile update, mapping its snake_case keys onto camelCase
 * properties.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a reply that omits any of these keys still decodes instead of
 * failing.
 */
@Serializable
data class ProfileUpdateResponse(
    val message: String? = null,
    val bio: String? = null,
    val klas: String? = null,
    @SerialName("subschool_id") val subschoolId: String? = null,
    @SerialName("favorite_activities") val favoriteActivities: String? = null,
    @SerialName("crew_status_detail") val crewStatusDetail: Int? = null,
)
