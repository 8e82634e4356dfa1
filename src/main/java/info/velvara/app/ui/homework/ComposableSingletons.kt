package info.velvara.app.ui.homework

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import info.velvara.app.ui.components.LoadingCard
import info.velvara.app.ui.theme.VelvaraTheme

/**
 * Each lambda is stored once in this object, so every caller that references it receives the same
 * instance across recompositions.
 */
object ComposableSingletons {
  // Back arrow shown in the homework screen's top bar.
  internal val lambda_1: @Composable () -> Unit = {
    Icon(Icons.Rounded.ArrowBack, "Terug", tint = VelvaraTheme.colors.ink)
  }

  // Placeholder card shown while the homework list is loading.
  internal val lambda_2: @Composable LazyItemScope.() -> Unit = {
    LoadingCard(lines = 4)
  }
}
