/*
 * Renders the body of the statement-submission card: a header row, a cooldown banner when one
 * applies, and a form shown only while the state's submitOpen flag is set. The form's fields read
 * from the shared FofUiState, and every edit goes back through a view model setter.
 * FeitOfFabelCardContent makes one FeitOfFabelColumnContent for each viewModel and state pair,
 * then calls its Content member with the caller's ColumnScope as receiver. All values are read
 * from state.value during composition, so the card holds no state of its own.
 */
package info.velvara.app.ui.fof

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.StarOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import info.velvara.app.ui.components.BannerTone
import info.velvara.app.ui.components.InlineBanner
import info.velvara.app.ui.components.PrimaryButton
import info.velvara.app.ui.components.TTextField
import info.velvara.app.ui.theme.VelvaraTheme

internal class FeitOfFabelColumnContent(
    private val viewModel: FeitOfFabelViewModel,
    private val state: State<FofUiState>,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun ColumnScope.Content() {
        // Spacing used below: s (8dp) sits between small items, md (12dp) comes before the form
        // and before the button, and sm (10dp) separates fields and pads the close link.
        val tokens = VelvaraTheme.colors
        val s = 8.dp
        val md = 12.dp
        val sm = 10.dp

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Rounded.StarOutline, contentDescription = null, tint = tokens.accent)
            Spacer(Modifier.width(s))
            // weight(1f) lets the title column take the width left over, which pushes the chevron
            // to the row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Dien een stelling in", color = tokens.ink, style = MaterialTheme.typography.titleLarge)
                Text(
                    "Verzin een feit of fabel voor je school.",
                    color = tokens.inkSoft,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The chevron appears only while the form is closed. Once submitOpen becomes true it
            // is dropped from the row.
            if (!state.value.submitOpen) {
                Icon(Icons.Rounded.ChevronRight, contentDescription = null, tint = tokens.inkFaint)
            }
        }

        // The banner shows only when cooldown is non-null and onCooldown is true. It does not hide
        // the form, so both can appear at once.
        state.value.cooldown?.takeIf { it.onCooldown }?.let { cd ->
            Spacer(Modifier.height(s))
            InlineBanner(
                "Je kunt over ${cd.remainingMinutes} minuten weer een stelling indienen.",
                tone = BannerTone.INFO,
            )
        }

        if (state.value.submitOpen) {
            Spacer(Modifier.height(md))
            Text("Categorie", color = tokens.inkFaint, style = MaterialTheme.typography.labelSmall)
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(s),
                verticalArrangement = Arrangement.spacedBy(s),
            ) {
                // FeitOfFabelCategoryChips supplies the chips, and FlowRow wraps them onto new
                // lines when the width runs out.
                FeitOfFabelCategoryChips(viewModel, state)
            }
            Spacer(Modifier.height(sm))
            // The field is controlled: it shows statementText and sends each edit to setStatement.
            // The 10–280 range is only stated in the label, not checked here.
            TTextField(
                value = state.value.statementText,
                onValueChange = viewModel::setStatement,
                label = "Stelling (10–280 tekens)",
                singleLine = false,
                minLines = 2,
            )
            Spacer(Modifier.height(sm))
            Text("Is het waar?", color = tokens.inkFaint, style = MaterialTheme.typography.labelSmall)
            Row(
                horizontalArrangement = Arrangement.spacedBy(s),
                verticalAlignment = Alignment.Top,
            ) {
                // Both chips read the single isFact flag, so exactly one is selected at any time.
                // Feit sets it to true and Fabel sets it to false.
                CategoryChip("Feit", state.value.isFact) { viewModel.setIsFact(true) }
                CategoryChip("Fabel", !state.value.isFact) { viewModel.setIsFact(false) }
            }
            Spacer(Modifier.height(sm))
            TTextField(
                value = state.value.explanation,
                onValueChange = viewModel::setExplanation,
                label = "Uitleg (10–150 tekens)",
                singleLine = false,
                minLines = 2,
            )
            Spacer(Modifier.height(md))
            // The button's loading look follows submitting, but its onClick is bound to submit
            // whatever that flag holds.
            PrimaryButton(
                text = "Indienen",
                onClick = viewModel::submit,
                loading = state.value.submitting,
            )
            Text(
                "Sluiten",
                color = tokens.accent,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = viewModel::closeSubmit)
                    .padding(vertical = sm),
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** The submission card's body inside its TCard. */
@Composable
internal fun ColumnScope.FeitOfFabelCardContent(viewModel: FeitOfFabelViewModel, state: State<FofUiState>) {
    // A new instance is made only when viewModel or state changes. with(content) puts it in scope
    // so that its ColumnScope extension can run.
    val content = remember(viewModel, state) { FeitOfFabelColumnContent(viewModel, state) }
    with(content) { Content() }
}
