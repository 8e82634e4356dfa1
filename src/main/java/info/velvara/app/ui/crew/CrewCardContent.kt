/*
 * Renders the body of a crew card in a column: a header with the crew name, the member count, one
 * row per member, then action buttons. The members and the flag that shows the rename button come
 * from the UI state, but the header's owner pill uses the summary DTO's own flag, so the two can
 * differ. The buttons do no work themselves; they only set the mutable states passed in, leaving
 * any dialog or leave action to whoever reads those states.
 */
package info.velvara.app.ui.crew

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import info.velvara.app.data.api.dto.CrewSummaryDto
import info.velvara.app.ui.components.HandText
import info.velvara.app.ui.components.OutlineButton
import info.velvara.app.ui.components.Pill
import info.velvara.app.ui.components.UserAvatar
import info.velvara.app.ui.theme.VelvaraTheme

@Composable
internal fun ColumnScope.CrewCardContent(
    crew: CrewSummaryDto,
    state: State<CrewUiState>,
    renameValue: MutableState<String>,
    showRename: MutableState<Boolean>,
    confirmLeave: MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        HandText(crew.name, color = VelvaraTheme.colors.ink)
        // The weighted spacer takes the free width, pushing the owner pill to the right edge.
        Spacer(Modifier.weight(1f))
        if (crew.isOwner) {
            Pill(text = "Eigenaar", color = VelvaraTheme.colors.accent, bg = VelvaraTheme.colors.accentSoft)
        }
    }
    // The count is the size of the state's member list, not a figure from the summary DTO.
    Text(
        text = "${state.value.members.size} leden",
        style = MaterialTheme.typography.bodySmall,
        color = VelvaraTheme.colors.inkFaint,
    )

    Spacer(Modifier.height(8.dp))

    for (member in state.value.members) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            UserAvatar(null, name = member.naam, size = 34.dp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                // Naam, anders e-mail, anders "Lid"
                Text(
                    text = member.naam ?: member.email ?: "Lid",
                    style = MaterialTheme.typography.titleSmall,
                    color = VelvaraTheme.colors.ink,
                )
                // When email is null this line is empty; when naam is null but email is set, the
                // email shows on both lines.
                Text(
                    text = member.email ?: "",
                    style = MaterialTheme.typography.bodySmall,
                    color = VelvaraTheme.colors.inkFaint,
                )
            }
            // This per-member pill uses Pill's default colours, unlike the header pill.
            if (member.isCrewOwner) Pill(text = "Eigenaar")
        }
    }

    Spacer(Modifier.height(8.dp))

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Eigenaar ziet de 'Hernoemen' knop
        if (state.value.isOwner) {
            // The current crew name is copied into renameValue before showRename is raised, so
            // editing starts from the existing name.
            OutlineButton(
                text = "Hernoemen",
                onClick = { renameValue.value = crew.name; showRename.value = true },
                fullWidth = false,
            )
        }
        // Shown to every viewer, owner included; it only raises confirmLeave.
        OutlineButton(text = "Verlaten", onClick = { confirmLeave.value = true }, fullWidth = false)
    }
}
