package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/** One member of a crew. */
@Serializable
data class CrewMemberDto(
    val email: String? = null,
    val naam: String? = null,
    val isCrewOwner: Boolean = false,
    val richting: String? = null,
    val eindTijd: String? = null,
)
