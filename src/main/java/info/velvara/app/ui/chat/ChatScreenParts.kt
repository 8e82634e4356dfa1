/*
 * Holds the back-arrow lambda that ChatScreen passes as its header IconButton content.
 */
package info.velvara.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import info.velvara.app.ui.theme.VelvaraTheme

/** The back icon of the chat header. */
internal object ChatScreenParts {
    /**
     * The tint is read from the theme each time the icon composes, not once when the object is
     * initialised.
     */
    internal val backIcon: @Composable (() -> Unit) = {
        Icon(
            Icons.Rounded.ArrowBack, contentDescription = "Terug",
            tint = VelvaraTheme.colors.ink,
        )
    }
}
