package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/** Something to bring for a homework item; status "confirmed" means it is packed. */
@Serializable
data class HomeworkBringItemDto(
    val name: String = "",
    val status: String? = null,
)
