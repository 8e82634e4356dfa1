/*
 * Keeps three composable lambdas as stored values rather than functions, so each can be handed
 * directly to a slot parameter; the last two take a LazyItemScope receiver and can only run inside
 * a lazy list's item block.
 */
package info.velvara.app.ui.fof

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.StarOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import info.velvara.app.ui.components.EmptyState
import info.velvara.app.ui.components.LoadingCard
import info.velvara.app.ui.theme.VelvaraTheme

/** The back icon of the header, and the loading and empty list items of the Feit of Fabel screen. */
object FeitOfFabelScreenParts {
  /**
   * The contentDescription string is what accessibility services announce for this icon, and the
   * tint follows the theme's ink colour.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.ArrowBack, contentDescription = "Terug", tint =
        VelvaraTheme.colors.ink)
  }

  /**
   * Shows a four-line loading placeholder in the list while content loads.
   */
  internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
    LoadingCard(lines = 4)
  }

  /**
   * The title and message are fixed Dutch strings.
   */
  internal val emptyItem: @Composable LazyItemScope.() -> Unit = {
    EmptyState(icon = Icons.Rounded.StarOutline, title = "Geen stelling vandaag",
        message = "Morgen staat er weer een nieuwe stelling klaar.")
  }
}
