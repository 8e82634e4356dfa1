/*
 * Holds the prikbord back arrow as a stored composable lambda tinted with the theme ink, ready to
 * pass as icon content.
 */
package info.velvara.app.ui.prikbord

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import info.velvara.app.ui.theme.VelvaraTheme

internal object PrikbordBackIcon {
    /**
     * The back arrow; "Terug" is its label for screen readers.
     */
    val content: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.ArrowBack,
            contentDescription = "Terug",
            tint = VelvaraTheme.colors.ink
        )
    }
}
