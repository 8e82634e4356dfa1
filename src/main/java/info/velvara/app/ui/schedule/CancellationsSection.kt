/*
 * Shows the class's lesson-cancellation reports in one card, each with its hour, optional teacher
 * code, status pill, vote tally and yes/no buttons while the report is open. The composable holds
 * no state of its own: votes go up through onVote with the report id and true for yes or false for
 * no. The caller supplies the list and the loading flag and redraws after a vote.
 */
package info.velvara.app.ui.schedule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import info.velvara.app.data.api.dto.CancellationDto
import info.velvara.app.ui.components.OutlineButton
import info.velvara.app.ui.components.Pill
import info.velvara.app.ui.components.SectionHeader
import info.velvara.app.ui.components.TCard
import info.velvara.app.ui.theme.VelvaraTheme

@Composable
fun CancellationsSection(
    cancellations: List<CancellationDto>,
    loading: Boolean,
    onVote: (Int, Boolean) -> Unit,
) {
    TCard {
        SectionHeader("Lesuitval")
        Spacer(Modifier.height(8.dp))
        // An empty list shows only this message, and the forEach below then draws nothing.
        if (cancellations.isEmpty()) {
            Text(
                "Geen meldingen voor je klas vandaag.",
                style = MaterialTheme.typography.bodySmall,
                color = VelvaraTheme.colors.inkFaint,
            )
        }
        cancellations.forEach { c ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With lessonHour 3 and teacherCode "ABC" this reads "Uur 3 — ABC". A null
                    // teacherCode makes let return null, orEmpty turns that into "", and the text
                    // is just "Uur 3".
                    Text(
                        "Uur ${c.lessonHour}" + c.teacherCode?.let { " — $it" }.orEmpty(),
                        style = MaterialTheme.typography.titleSmall,
                        color = VelvaraTheme.colors.ink,
                    )
                    val st = c.status
                    // Only "confirmed" and "rejected" get their own label. Null, "pending" or any
                    // other string falls to the waiting label.
                    val stLabel = when (st) {
                        "confirmed" -> "Bevestigd"
                        "rejected" -> "Verworpen"
                        else -> "Wacht op bevestiging"
                    }
                    // This mirrors the label mapping branch for branch, so the two when blocks
                    // must change together.
                    val stColor = when (st) {
                        "confirmed" -> VelvaraTheme.colors.green
                        "rejected" -> VelvaraTheme.colors.red
                        else -> VelvaraTheme.colors.amber
                    }
                    Pill(text = stLabel, color = stColor, bg = VelvaraTheme.colors.chip)
                }
                Text(
                    "${c.yesVotes} ja · ${c.noVotes} nee",
                    style = MaterialTheme.typography.bodySmall,
                    color = VelvaraTheme.colors.inkFaint,
                )
                // Voting is only offered while the report is still open
                if (c.status == "pending" || c.status == null) {
                    // A status that is neither pending nor null gets no buttons, even when it
                    // shows the waiting label.
                    Row(
                        Modifier.padding(top = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Both buttons are disabled while loading is true. Each passes the same
                        // report id and differs only in the Boolean.
                        OutlineButton("Ja", { onVote(c.id, true) }, enabled = !loading, compact = false, fullWidth = false)
                        OutlineButton("Nee", { onVote(c.id, false) }, enabled = !loading, compact = false, fullWidth = false)
                    }
                }
            }
        }
    }
}
