/*
 * Draws a small cross icon for deleting one pack item.
 */
package info.velvara.app.ui.pack

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import info.velvara.app.data.local.PackItem
import info.velvara.app.ui.theme.VelvaraTheme

@Composable
private fun PackDeleteIcon(item: PackItem) {
    // The item name in the description lets screen readers tell several of these icons apart.
    Icon(Icons.Rounded.Close, "Verwijder ${item.name}", Modifier.size(16.dp), tint = VelvaraTheme.colors.inkFaint)
}
