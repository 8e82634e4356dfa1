/*
 * Holds fixed composable lambdas for the conversation list. The back arrow serves the header. Two
 * LazyItemScope bodies cover the loading state and the empty list, and their LazyItemScope
 * receiver means they fit only as lazy-list item content.
 */
@file:Suppress("unused")

package info.velvara.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import info.velvara.app.ui.components.EmptyState
import info.velvara.app.ui.components.LoadingCard
import info.velvara.app.ui.theme.VelvaraTheme

/** The back icon and the loading and empty list items of the conversation list. */
internal object DmListScreenParts {
    internal val backIcon: @Composable (() -> Unit) = {
        Icon(
            Icons.Rounded.ArrowBack,
            contentDescription = "Terug",
            tint = VelvaraTheme.colors.ink,
        )
    }

    /**
     * A placeholder list item drawn with three lines.
     */
    internal val loadingItem: @Composable (LazyItemScope.() -> Unit) = {
        LoadingCard(lines = 3)
    }

    /**
     * The icon is passed positionally as the first parameter of EmptyState. Title and message are
     * fixed texts.
     */
    internal val emptyItem: @Composable (LazyItemScope.() -> Unit) = {
        EmptyState(
            Icons.Rounded.ChatBubbleOutline,
            title = "Nog geen gesprekken",
            message = "Start een gesprek met iemand uit je crew of vul hierboven een e-mailadres in.",
        )
    }
}
