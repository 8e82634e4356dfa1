/*
 * Turns a theme mode and palette into colours and exposes them two ways. The app's own accessor
 * reads them through LocalVelvaraColors, and Material 3 components read them after they are mapped
 * into a ColorScheme alongside shapes and typography. The VelvaraTheme composable works out the
 * dark flag and builds both colour objects once per dark and palette pair. It then provides the
 * local around MaterialTheme, so content sees both.
 */
package info.velvara.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.dp

import info.velvara.app.domain.model.PaletteName
import info.velvara.app.domain.model.ThemeMode

/**
 * Fallback when read outside VelvaraTheme: light mode, ORANJE. Because it is static, a newly
 * provided value recomposes the whole provided subtree, not only the readers.
 */
val LocalVelvaraColors: ProvidableCompositionLocal<VelvaraColors> =
    staticCompositionLocalOf { velvaraColors(false, PaletteName.ORANJE) }

/** What screens read inside VelvaraTheme: `VelvaraTheme.colors.ink`, `VelvaraTheme.type.microLabel`. */
object VelvaraTheme {
    /**
     * Must be read from composable code, and returns whatever the nearest enclosing VelvaraTheme
     * provided.
     */
    val colors: VelvaraColors
        @Composable @ReadOnlyComposable get() = LocalVelvaraColors.current

    /**
     * Unlike colors, this does not depend on mode, palette or composition, and always returns the
     * VelvaraType object itself.
     */
    val type: VelvaraType get() = VelvaraType
}

/**
 * Corner radii rise by size class from 10dp up to 28dp, and the same values are used in light and
 * dark mode.
 */
fun velvaraShapes(): Shapes = Shapes(
    extraSmall = RoundedCornerShape(10.dp),
    small      = RoundedCornerShape(14.dp),
    medium     = RoundedCornerShape(18.dp),
    large      = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

@Composable
fun VelvaraTheme(
    themeMode: ThemeMode = ThemeMode.AUTO,
    palette: PaletteName = PaletteName.ORANJE,
    content: @Composable () -> Unit,
) {
    // AUTO follows the system setting, so it changes when the system switches dark mode; LIGHT and
    // DARK ignore the system.
    val dark = when (themeMode) {
        ThemeMode.AUTO  -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK  -> true
    }
    // Keyed on both inputs, so the same instance is provided again on unrelated recompositions and
    // the static local does not invalidate its whole subtree.
    val colors = remember(dark, palette) { velvaraColors(dark, palette) }
    // Both branches map identical fields, so only the base scheme differs, and the base decides
    // every Material slot not set here; the same keys as colors keep the scheme from mixing with a
    // stale set.
    val scheme = remember(dark, palette) {
        if (dark) darkColorScheme(
            primary       = colors.accent,
            onPrimary     = colors.onAccent,
            primaryContainer = colors.accentSoft,
            onPrimaryContainer = colors.ink,
            secondary     = colors.green,
            onSecondary   = colors.onAccent,
            tertiary      = colors.amber,
            background    = colors.paper,
            onBackground  = colors.ink,
            surface       = colors.surface,
            onSurface     = colors.ink,
            surfaceVariant = colors.surfaceRaised,
            onSurfaceVariant = colors.inkSoft,
            error         = colors.red,
            outline       = colors.lineStrong,
        ) else lightColorScheme(
            primary       = colors.accent,
            onPrimary     = colors.onAccent,
            primaryContainer = colors.accentSoft,
            onPrimaryContainer = colors.ink,
            secondary     = colors.green,
            onSecondary   = colors.onAccent,
            tertiary      = colors.amber,
            background    = colors.paper,
            onBackground  = colors.ink,
            surface       = colors.surface,
            onSurface     = colors.ink,
            surfaceVariant = colors.surfaceRaised,
            onSurfaceVariant = colors.inkSoft,
            error         = colors.red,
            outline       = colors.lineStrong,
        )
    }
    // The provider wraps MaterialTheme, so content can read both VelvaraTheme.colors and
    // MaterialTheme.colorScheme, which come from the same VelvaraColors.
    CompositionLocalProvider(LocalVelvaraColors provides colors) {
        MaterialTheme(
            colorScheme = scheme,
            typography  = velvaraTypography,
            shapes      = velvaraShapes(),
            content     = content,
        )
    }
}
