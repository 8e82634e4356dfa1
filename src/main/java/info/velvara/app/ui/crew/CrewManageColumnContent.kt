/*
 * Shows the signed-in user's crews inside a caller-provided Column, with a heading, an empty-state
 * hint, one tappable row per crew and two action buttons. Crew data comes from the CrewUiState
 * snapshot. A tap on a row is forwarded to CrewViewModel.switchCrew, and the new active crew shows
 * up once the state updates. The two buttons only flip the caller-owned showCreate and showJoin
 * flags, so the caller decides what those flags display.
 */
package info.velvara.app.ui.crew

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import info.velvara.app.ui.components.OutlineButton
import info.velvara.app.ui.components.Kicker
import info.velvara.app.ui.theme.VelvaraTheme

/**
 * Emits straight into the caller's Column. Reading uiState.value here makes this body
 * recompose whenever the crew state changes.
 */
@Composable
internal fun ColumnScope.CrewManageColumnContent(
    uiState: State<CrewUiState>,
    viewModel: CrewViewModel,
    showCreate: MutableState<Boolean>,
    showJoin: MutableState<Boolean>,
) {
    // The crew list and activeCrewId are both read from this one snapshot, so the check mark
    // always matches the rows drawn in the same pass.
    val state = uiState.value
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            imageVector = Icons.Rounded.Groups, contentDescription = null,
            tint = VelvaraTheme.colors.accent,
        )
        Spacer(Modifier.width(8.dp))
        Kicker("Jouw crews")
    }
    Spacer(Modifier.height(4.dp))

    // With no crews, only this hint appears because the loop below draws nothing; the create and
    // join buttons are still shown.
    if (state.crews.isEmpty()) {
        Text(
            "Je zit nog in geen crew.",
            style = MaterialTheme.typography.bodySmall,
            color = VelvaraTheme.colors.inkFaint,
        )
    }
    for (crew in state.crews) {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = {
                    val cid = crew.crewId
                    if (cid != null) viewModel.switchCrew(cid)
                })
                .padding(vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the name block all the leftover width, which pushes the check mark
            // or "Wisselen" label to the row's right edge.
            Column(Modifier.weight(1f)) {
                Text(
                    crew.name,
                    style = MaterialTheme.typography.titleSmall,
                    color = VelvaraTheme.colors.ink,
                )
                // Example: an owned crew with memberCount 3 reads "3 leden · eigenaar", while a
                // non-owned one reads just "3 leden".
                val roleLabel = if (crew.isOwner) " · eigenaar" else ""
                Text(
                    "${crew.memberCount} leden$roleLabel",
                    style = MaterialTheme.typography.bodySmall,
                    color = VelvaraTheme.colors.inkFaint,
                )
            }
            // Only a row whose crewId equals activeCrewId gets the check mark; every other row
            // shows the switch label instead.
            if (crew.crewId == state.activeCrewId) {
                Icon(
                    imageVector = Icons.Rounded.Check, contentDescription = "Actief",
                    tint = VelvaraTheme.colors.accent,
                )
            } else {
                Text(
                    "Wisselen",
                    style = MaterialTheme.typography.labelSmall,
                    color = VelvaraTheme.colors.accent,
                )
            }
        }
    }

    Spacer(Modifier.height(6.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlineButton(
            text = "Nieuwe crew",
            icon = Icons.Rounded.Add,
            onClick = { showCreate.value = !showCreate.value },
            modifier = Modifier.weight(1f),
        )
        // This button has no icon and toggles only showJoin, independently of showCreate.
        OutlineButton(
            text = "Deelnemen",
            onClick = { showJoin.value = !showJoin.value },
            modifier = Modifier.weight(1f),
        )
    }
}
