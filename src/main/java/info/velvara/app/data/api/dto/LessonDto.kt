package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/**
 * Every field is nullable with a null default, so absent JSON keys decode to null instead of
 * failing.
 */
@Serializable
data class LessonDto(
    val hour: Int? = null,           // Hour number
    val subject: String? = null,     // Vak
    val leraar: String? = null,      // Teacher
    val lokaal: String? = null,      // Room
    val startTijd: String? = null,   // Start time
    val eindTijd: String? = null,    // End time
    val date: String? = null,        // Date
    val cancelled: Boolean? = null,
    val changed: Boolean? = null,
    val moved: Boolean? = null
)
