package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/** The done state the server stored for homework item [id]. */
@Serializable
data class HomeworkDoneResponse(
    val id: Int = 0,
    val done: Boolean = false,
)
