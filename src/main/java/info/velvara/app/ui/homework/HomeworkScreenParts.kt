package info.velvara.app.ui.homework

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import info.velvara.app.ui.components.LoadingCard
import info.velvara.app.ui.theme.VelvaraTheme

/**
 * Fixed composable pieces of the homework screen: the top bar's back arrow and the loading
 * placeholder.
 */
object HomeworkScreenParts {
  // Back arrow shown in the homework screen's top bar.
  internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.ArrowBack, "Terug", tint = VelvaraTheme.colors.ink)
  }

  // Placeholder card shown while the homework list is loading.
  internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
    LoadingCard(lines = 4)
  }
}
