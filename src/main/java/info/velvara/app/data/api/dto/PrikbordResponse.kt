package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class PrikbordResponse(val posts: List<PrikbordPostDto> = emptyList())
