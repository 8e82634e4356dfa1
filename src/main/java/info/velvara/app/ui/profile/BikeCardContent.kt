/*
 * Renders the cycling block of the profile screen and the activity suggestion chips, reading the
 * shared ProfileUiState and passing every edit to ProfileViewModel. Typed minutes reach the view
 * model through setFietsMinuten on each change, but are stored only when the save button calls
 * saveFietsMinuten. The test button calls testDeparture, and its label and enabled flag follow
 * testingDeparture. Both functions extend a layout scope, so they can only be called inside a
 * Column or a FlowRow.
 */
package info.velvara.app.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PedalBike
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import info.velvara.app.ui.components.BannerTone
import info.velvara.app.ui.components.InlineBanner
import info.velvara.app.ui.components.Kicker
import info.velvara.app.ui.components.OutlineButton
import info.velvara.app.ui.components.PrimaryButton
import info.velvara.app.ui.components.TTextField
import info.velvara.app.ui.theme.VelvaraTheme

@Suppress("LongMethod")
@Composable
internal fun ColumnScope.BikeCardContent(viewModel: ProfileViewModel, state: State<ProfileUiState>) {
    // — Fietsen: vertrektijd-seintje —
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Rounded.PedalBike, null, tint = VelvaraTheme.colors.accent)
        Spacer(Modifier.width(8.dp))
        Kicker("Fietsen")
    }
    Spacer(Modifier.height(8.dp))
    // The Number keyboard is only an input hint, so pasted text still reaches setFietsMinuten
    // unchanged. This composable does no validation of its own.
    TTextField(
        value = state.value.fietsMinuten,
        onValueChange = { viewModel.setFietsMinuten(it) },
        label = "Fietstijd naar school (minuten)",
        placeholder = "15",
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
    Spacer(Modifier.height(8.dp))
    Text(
        "Eerste les − fietstijd − 5 minuten marge. Je krijgt een seintje als je weg moet. Je vertrektijd is zichtbaar voor je fietsmaatje. 0 = herinnering uit.",
        color = VelvaraTheme.colors.inkSoft, style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(10.dp))
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The spinner follows savingFiets, so its appearance depends on the view model setting and
        // clearing that flag around the save.
        PrimaryButton("Fietstijd opslaan", onClick = { viewModel.saveFietsMinuten() }, loading = state.value.savingFiets)
        // The button is disabled while testingDeparture is true, which stops a second test from
        // being started from this button while one is running.
        OutlineButton(
            if (state.value.testingDeparture) "Testen…" else "Test: vertrektijd-herinnering",
            onClick = { viewModel.testDeparture() }, enabled = !state.value.testingDeparture,
        )
    }
    // The banner shows only when a test message exists. Its tone comes from testError
    // alone, so a message without the error flag shows as success.
    state.value.testResult?.let {
        Spacer(Modifier.height(10.dp))
        InlineBanner(it, tone = if (state.value.testError) BannerTone.ERROR else BannerTone.SUCCESS)
    }

}

/**
 * The opt-in is needed because FlowRowScope is marked as experimental layout API.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.ProfileSuggestionChips(viewModel: ProfileViewModel, state: State<ProfileUiState>) {
    // The chips appear in the list's fixed order, and the selection is read from the state on each
    // recomposition.
    activitySuggestions.forEach { raw ->
        val label = raw.replaceFirstChar { it.titlecase() }
        ProfileChip(label, state.value.activities.contains(raw), { viewModel.toggleActivity(raw) })
    }
}

/** Bezigheden die als keuzechip klaarstaan; eigen bezigheden komen erbij. */
internal val activitySuggestions = listOf("gamen", "sporten", "muziek", "lezen", "tekenen", "koken", "dansen", "chillen")
