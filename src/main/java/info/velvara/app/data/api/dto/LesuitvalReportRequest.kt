/*
 * Serializable request body holding a lesson hour and an optional teacher code, null by default.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class LesuitvalReportRequest(
  val lessonHour: Int,
  val teacherCode: String? = null,
)
