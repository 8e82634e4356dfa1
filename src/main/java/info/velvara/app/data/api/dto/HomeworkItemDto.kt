package info.velvara.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One homework entry as returned by the API. */
@Serializable
data class HomeworkItemDto(
    val id: Int = 0,
    @SerialName("upload_id") val uploadId: Int? = null,
    val date: String? = null,
    val weekday: String? = null,
    @SerialName("lesson_number") val lessonNumber: Int? = null,
    @SerialName("starts_at") val startsAt: String? = null,
    @SerialName("ends_at") val endsAt: String? = null,
    val subject: String? = null,
    val teachers: String? = null,
    val room: String? = null,
    val type: String? = null,
    @SerialName("body_text") val bodyText: String? = null,
    @SerialName("homework_text") val homeworkText: String? = null,
    @SerialName("has_homework") val hasHomework: Boolean = false,
    val urls: List<String> = emptyList(),
    @SerialName("bring_items") val bringItems: List<HomeworkBringItemDto> = emptyList(),
    val done: Boolean = false,
    @SerialName("done_at") val doneAt: String? = null,
    @SerialName("shared_by") val sharedBy: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
)
