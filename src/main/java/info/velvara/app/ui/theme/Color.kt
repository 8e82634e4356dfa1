/*
 * Maps a palette choice and a light or dark flag to a full VelvaraColors set. paletteAccent gives
 * the per-palette accent for both modes, and paletteAccentDeep gives a darker variant.
 * velvaraColors fills every other slot with fixed values, so the palette changes only the
 * accent-derived arguments.
 */
package info.velvara.app.ui.theme

import androidx.compose.ui.graphics.Color

import info.velvara.app.domain.model.PaletteName

/**
 * The translucent ink arguments in velvaraColors reuse these RGB values at lower alpha; for
 * example, 0xA81B1410 is lightInk at alpha 0xA8, about 66%.
 */
private val lightInk = Color(0xFF1B1410)
private val darkInk = Color(0xFFFFF7F1)

/**
 * For each palette the dark-mode colour is the lighter of the pair; for example, ORANJE is
 * 0xE85D3F in dark mode against 0xCF4728 in light mode.
 */
fun paletteAccent(palette: PaletteName, dark: Boolean): Color = when (palette) {
    PaletteName.ORANJE -> if (dark) Color(0xFFE85D3F) else Color(0xFFCF4728)
    PaletteName.BLAUW  -> if (dark) Color(0xFF5B9BF5) else Color(0xFF2F6FD0)
    PaletteName.GROEN  -> if (dark) Color(0xFF57B877) else Color(0xFF2F8A4D)
    PaletteName.PAARS  -> if (dark) Color(0xFF9B7FF0) else Color(0xFF6F52CF)
    PaletteName.ROZE   -> if (dark) Color(0xFFEF6AA6) else Color(0xFFC23D7F)
}

/**
 * Only the light branch of velvaraColors uses this; the dark branch passes one fixed colour in
 * that slot for every palette.
 */
fun paletteAccentDeep(palette: PaletteName): Color = when (palette) {
    PaletteName.ORANJE -> Color(0xFF9C331D)
    PaletteName.BLAUW  -> Color(0xFF1F4C99)
    PaletteName.GROEN  -> Color(0xFF1E6235)
    PaletteName.PAARS  -> Color(0xFF4C3799)
    PaletteName.ROZE   -> Color(0xFF8F2A5C)
}

fun velvaraColors(dark: Boolean, palette: PaletteName): VelvaraColors {
    // The same accent is passed as is and again with alpha 0.14 in dark or 0.12 in light; the
    // fixed green pair follows the same alpha pattern.
    val accent = paletteAccent(palette, dark)
    // Arguments follow the VelvaraColors constructor order.
    return if (dark) VelvaraColors(
        Color(0xFF14110E),
        Color(0xFF14110E),
        Color(0xFF1C1713),
        Color(0xFF241E19),
        darkInk,
        Color(0x9EFFF7F1),
        Color(0x66FFF7F1),
        Color(0x12FFFFFF),
        Color(0x3DFFFFFF),
        accent,
        Color(0xFFB03A22),
        accent.copy(alpha = 0.14f),
        Color(0xFF6AA87A),
        Color(0xFF6AA87A).copy(alpha = 0.14f),
        Color(0xFFE0A32E),
        Color(0xFFD64545),
        Color(0x0FFFFFFF),
        Color(0xFF14110E),
        true,
    ) else VelvaraColors(
        Color(0xFFF2EBDD),
        Color(0xFFFAF6F0),
        Color(0xFFFBF6EC),
        Color(0xFFFFFDF8),
        lightInk,
        Color(0xA81B1410),
        Color(0x6E1B1410),
        Color(0x1F1B1410),
        Color(0x421B1410),
        accent,
        paletteAccentDeep(palette),
        accent.copy(alpha = 0.12f),
        Color(0xFF3F7D4C),
        Color(0xFF3F7D4C).copy(alpha = 0.12f),
        Color(0xFF9A6A12),
        Color(0xFFB3351C),
        Color(0x0D1B1410),
        Color(0xFFFFFDF8),
        false,
    )
}
