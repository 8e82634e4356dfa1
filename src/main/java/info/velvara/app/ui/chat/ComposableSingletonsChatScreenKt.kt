@file:Suppress("ObjectLiteralToLambda", "unused")

package info.velvara.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import info.velvara.app.ui.theme.VelvaraTheme

/**
 * The back icon is created once in this object, so every use shares the same lambda instance.
 */
internal object ComposableSingletonsChatScreen {
    internal val `lambda-1`: @Composable (() -> Unit) = {
        Icon(
            Icons.Rounded.ArrowBack, contentDescription = "Terug",
            tint = VelvaraTheme.colors.ink,
        )
    }
}
