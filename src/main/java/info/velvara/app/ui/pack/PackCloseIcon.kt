/*
 * Draws a rounded cross icon tinted with the theme ink colour.
 */
package info.velvara.app.ui.pack

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import info.velvara.app.ui.theme.VelvaraTheme

@Composable
private fun PackCloseIcon() {
    // Sluiten is the description that accessibility services read aloud.
    Icon(Icons.Rounded.Close, "Sluiten", tint = VelvaraTheme.colors.ink)
}
