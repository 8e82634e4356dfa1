/*
 * Draws a rounded plus icon in the theme accent colour.
 */
package info.velvara.app.ui.pack

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import info.velvara.app.ui.theme.VelvaraTheme

@Composable
private fun PackAddIcon() {
    // Accessibility services read the second argument aloud as the icon's description.
    Icon(Icons.Rounded.Add, "Toevoegen", tint = VelvaraTheme.colors.accent)
}
