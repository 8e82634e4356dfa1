/*
 * Groups one day's homework items under a key, an optional parsed date and a label.
 */
package info.velvara.app.ui.homework

import info.velvara.app.data.api.dto.HomeworkItemDto
import java.time.LocalDate

data class HomeworkDayUi(
  val dateKey: String,
  val date: LocalDate?,
  val label: String,
  val items: List<HomeworkItemDto>,
)
