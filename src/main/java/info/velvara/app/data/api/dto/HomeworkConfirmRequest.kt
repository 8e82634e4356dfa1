package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/** Bring-item statuses for one date (yyyy-MM-dd). */
@Serializable
data class HomeworkConfirmRequest(
    val date: String,
    val items: List<HomeworkConfirmItem>,
)
