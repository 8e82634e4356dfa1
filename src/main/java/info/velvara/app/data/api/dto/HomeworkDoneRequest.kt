package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class HomeworkDoneRequest(val done: Boolean)
