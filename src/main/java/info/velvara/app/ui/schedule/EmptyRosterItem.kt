/*
 * Renders a fixed placeholder inside a lazy list item for when no schedule exists, and passes its
 * button press to the supplied callback.
 */
package info.velvara.app.ui.schedule

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.runtime.Composable
import info.velvara.app.ui.components.EmptyState

/** Shown while there is no schedule yet, with an action to link one. */
internal class EmptyRosterItem(private val onOpenRoster: () -> Unit) {
  @Composable
  fun LazyItemScope.Content() {
    // All texts are constant and no state is read, so only onOpenRoster differs between instances.
    EmptyState(
      icon = Icons.Rounded.CalendarMonth,
      title = "Nog geen rooster",
      message = "Koppel Zermelo, Somtoday of Magister en je rooster staat hier.",
      actionLabel = "Rooster koppelen",
      onAction = onOpenRoster,
    )
  }
}
