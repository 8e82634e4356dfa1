package info.velvara.app.ui.prikbord

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

object PrikbordScreenParts {
    internal val backIcon: @Composable () -> Unit = PrikbordBackIcon.content

    /**
     * Needs a LazyItemScope receiver, so it can only be called within a lazy list item.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = PrikbordLoadingItem.content

    internal val deleteIcon: @Composable () -> Unit = PrikbordDeleteIcon.content
}
