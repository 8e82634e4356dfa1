/*
 * Serializes a lesson-change submission as JSON, keyed by the camelCase property names.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/**
 * Only teacher and note are optional.
 */
@Serializable
data class LessonChangeSubmitRequest(
    val originalHour: Int,
    val newHour: Int,
    val subject: String,
    val teacher: String? = null,
    val note: String? = null,
)
