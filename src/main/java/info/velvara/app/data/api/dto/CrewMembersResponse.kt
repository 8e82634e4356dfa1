package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class CrewMembersResponse(val members: List<CrewMemberDto> = emptyList())
