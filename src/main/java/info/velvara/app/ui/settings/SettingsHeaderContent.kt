/*
 * Renders the theme section of settings: a header, a three-way theme-mode selector, a row of
 * accent palette swatches and the name of the chosen palette. The class keeps the view model and a
 * State of the UI state, and its invoke reads state.value during composition, so Compose redraws
 * it when that state changes. Taps never change anything locally; they call setThemeMode or
 * setPalette, and the selection marks move only once the view model publishes new prefs.
 */
package info.velvara.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import info.velvara.app.domain.model.PaletteName
import info.velvara.app.domain.model.ThemeMode
import info.velvara.app.ui.components.Kicker
import info.velvara.app.ui.theme.VelvaraTheme
import info.velvara.app.ui.theme.paletteAccent

/**
 * Holds no state of its own; the state is read-only here and all changes go through the view
 * model.
 */
internal class SettingsHeaderContent(
    private val viewModel: SettingsViewModel,
    private val state: State<SettingsUiState>,
) {
    /**
     * Being an operator extension on ColumnScope, it can only be called where a ColumnScope
     * receiver is available, and its spacers and rows stack vertically in that column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // ─── Header (icon + kicker) ─────────────────────────
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon is marked decorative with a null description, since the kicker text beside
            // it labels the section.
            Icon(
                Icons.Rounded.Palette,
                contentDescription = null,
                tint = VelvaraTheme.colors.accent,
            )
            Spacer(Modifier.width(8.dp))
            Kicker("Thema")
        }

        Spacer(Modifier.height(10.dp))

        // 3-way theme selector. A horizontal scroll keeps it usable when the
        // three labelled options can't fit one row.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each option is selected when its mode equals prefs.themeMode; since that holds one
            // value, one option at most shows as selected.
            ThemeOption(
                "Auto",
                state.value.prefs.themeMode == ThemeMode.AUTO,
            ) { viewModel.setThemeMode(ThemeMode.AUTO) }
            ThemeOption(
                "Licht",
                state.value.prefs.themeMode == ThemeMode.LIGHT,
            ) { viewModel.setThemeMode(ThemeMode.LIGHT) }
            ThemeOption(
                "Donker",
                state.value.prefs.themeMode == ThemeMode.DARK,
            ) { viewModel.setThemeMode(ThemeMode.DARK) }
        }

        Spacer(Modifier.height(14.dp))
        Text(
            "Accentkleur",
            style = MaterialTheme.typography.labelSmall,
            color = VelvaraTheme.colors.inkFaint,
        )
        Spacer(Modifier.height(8.dp))
        // Palette swatches — always visible. A horizontal scroll keeps the
        // 36dp swatches usable where they can't fit one row. A white dot marks
        // the selection.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One swatch per PaletteName entry, in declaration order, so a new entry gets a swatch
            // without changes here.
            for (p in PaletteName.entries) {
                val selected = state.value.prefs.palette == p
                // Capitalised label for the screen reader.
                val named = p.name.lowercase().replaceFirstChar { it.titlecase() }
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .background(paletteAccent(p, VelvaraTheme.colors.dark), CircleShape)
                        .semantics { contentDescription = "Accentkleur $named" }
                        .clickable { viewModel.setPalette(p) },
                    contentAlignment = Alignment.Center,
                ) {
                    // The 12dp dot is centred in the 36dp circle by the outer box's
                    // contentAlignment.
                    if (selected) Box(
                        Modifier
                            .size(12.dp)
                            .background(Color.White, CircleShape),
                    )
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        // Uses the same capitalisation as the swatch descriptions, so the caption matches what the
        // screen reader announces.
        Text(
            state.value.prefs.palette.name.lowercase()
                .replaceFirstChar { it.titlecase() },
            style = MaterialTheme.typography.labelSmall,
            color = VelvaraTheme.colors.inkFaint,
        )
    }
}
