package info.velvara.app.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One entry of the main navigation bar.
 */
data class BottomTab(
    val route: String,
    val label: String,
    val icon: ImageVector,
    val shortLabel: String = label,
)
