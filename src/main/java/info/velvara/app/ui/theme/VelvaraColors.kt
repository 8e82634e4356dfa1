package info.velvara.app.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * The app's own colour set; velvaraColors builds it for one mode and palette. Screens read it
 * through VelvaraTheme.colors. [dark] tells which mode the set was built for.
 */
@Immutable
class VelvaraColors(
    val paper: Color,
    val paperSoft: Color,
    val surface: Color,
    val surfaceRaised: Color,
    val ink: Color,
    val inkSoft: Color,
    val inkFaint: Color,
    val line: Color,
    val lineStrong: Color,
    val accent: Color,
    val accentDeep: Color,
    val accentSoft: Color,
    val green: Color,
    val greenSoft: Color,
    val amber: Color,
    val red: Color,
    val chip: Color,
    val onAccent: Color,
    val dark: Boolean,
)
