package info.velvara.app.ui.prikbord

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

public object ComposableSingletonsPrikbordScreen {
    internal val lambda1: @Composable () -> Unit = ComposableSingletonsPrikbordScreen1.content

    /**
     * Needs a LazyItemScope receiver, so it can only be called within a lazy list item.
     */
    internal val lambda2: @Composable LazyItemScope.() -> Unit = ComposableSingletonsPrikbordScreen2.content

    internal val lambda3: @Composable () -> Unit = ComposableSingletonsPrikbordScreen3.content
}
