package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/** One bring item with its status: "confirmed", "suggested" or "dismissed". */
@Serializable
data class HomeworkConfirmItem(
    val name: String,
    val status: String,
)
