/*
 * Keeps the prikbord placeholder item as a stored composable value, reached through
 * PrikbordScreenParts.loadingItem.
 */
package info.velvara.app.ui.prikbord

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import info.velvara.app.ui.components.LoadingCard

internal object PrikbordLoadingItem {
    /**
     * Placeholder lazy-list item drawing a three-line LoadingCard.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
        LoadingCard(lines = 3)
    }
}
