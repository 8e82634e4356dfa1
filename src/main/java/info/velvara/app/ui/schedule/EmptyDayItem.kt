/*
 * Renders the placeholder for a day without lessons inside a lazy list item. It picks the icon,
 * title and message from the weekend flag and the shared UI state, and its one action always opens
 * the alarm.
 */
package info.velvara.app.ui.schedule

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import info.velvara.app.ui.components.EmptyState

/** Shown for a day without lessons; weekends and today get their own wording. */
internal class EmptyDayItem(
  private val isWeekend: Boolean,
  private val onOpenAlarm: () -> Unit,
  private val state: State<ScheduleUiState>,
) {
  @Composable
  fun LazyItemScope.Content() {
    // The weekend check comes first, so a weekend that is also today still shows "Weekend". The
    // state is read here, so a change in isToday updates the wording.
    EmptyState(
      icon = if (isWeekend) Icons.Rounded.DarkMode else Icons.Rounded.CalendarMonth,
      title = if (isWeekend) "Weekend" else if (state.value.isToday) "Vrij vandaag" else "Geen lessen",
      message = if (isWeekend) "Geen lessen. Geniet ervan." else if (state.value.isToday) "Geen lessen op dit moment." else "Geen lessen op deze dag.",
      actionLabel = "Wekker instellen",
      onAction = onOpenAlarm,
    )
  }
}
