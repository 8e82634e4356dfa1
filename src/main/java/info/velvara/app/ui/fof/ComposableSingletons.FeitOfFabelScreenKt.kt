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

/**
 * Each lambda is built once, when the object initialises, so every caller gets the same instance.
 * Not named `ComposableSingletons$FeitOfFabelScreenKt`: the Compose compiler makes a class of that
 * JVM name for FeitOfFabelScreen.kt's own lambdas.
 */
object ComposableSingletonsFeitOfFabelScreen {
  internal val lambda_1: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.ArrowBack, contentDescription = "Terug", tint =
        VelvaraTheme.colors.ink)
  }

  /**
   * Item lambdas for LazyColumn-style lists: a loading placeholder here, the empty state below.
   */
  internal val lambda_2: @Composable LazyItemScope.() -> Unit = {
    LoadingCard(lines = 4)
  }

  internal val lambda_3: @Composable LazyItemScope.() -> Unit = {
    EmptyState(icon = Icons.Rounded.StarOutline, title = "Geen stelling vandaag",
        message = "Morgen staat er weer een nieuwe stelling klaar.")
  }
}
