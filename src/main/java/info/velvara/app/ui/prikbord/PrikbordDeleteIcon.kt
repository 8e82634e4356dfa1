/*
 * Supplies a reusable composable that draws the rounded delete icon, with a spoken label and the
 * theme's faint ink tint.
 */
package info.velvara.app.ui.prikbord

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import info.velvara.app.ui.theme.VelvaraTheme

internal object PrikbordDeleteIcon {
    val content: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Delete,
            contentDescription = "Verwijderen",
            tint = VelvaraTheme.colors.inkFaint
        )
    }
}
