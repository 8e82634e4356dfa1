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
import info.velvara.app.data.api.dto.ProposalDto
import info.velvara.app.ui.components.OutlineButton
import info.velvara.app.ui.components.Pill
import info.velvara.app.ui.components.SectionHeader
import info.velvara.app.ui.components.TCard
import info.velvara.app.ui.theme.VelvaraTheme

// Card listing each lesson change proposal with its status, its vote counts,
// and vote buttons while the proposal is still open and the user hasn't voted.
@Composable
private fun ProposalsSection(
    proposals: List<ProposalDto>,
    userVotes: Map<String, String>,
    loading: Boolean,
    onVote: (Int, Boolean) -> Unit,
) {
    TCard {
        SectionHeader("Leswijzigingen")
        Spacer(Modifier.height(8.dp))
        if (proposals.isEmpty()) {
            Text(
                "Geen wijzigingen voor deze dag.",
                color = VelvaraTheme.colors.inkFaint,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        for (p in proposals) {
            // Votes are keyed by the proposal id as a string, so it is converted before lookup.
            val vote = userVotes[p.id.toString()]
            Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    // Falls back from description to subject plus hour, e.g. subject "Wiskunde",
                    // lessonHour 3 gives "Wiskunde — uur 3", then to "Wijziging". The weight keeps
                    // the pill at the right edge.
                    Text(
                        p.changeDetails?.description ?: p.subject?.let { "$it — uur ${p.lessonHour}" } ?: "Wijziging",
                        modifier = Modifier.weight(1f),
                        color = VelvaraTheme.colors.ink,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // Statuses other than Approved and Rejected, including null, read as "Open".
                    val (label, fg) = when (p.status) {
                        "Approved" -> "Goedgekeurd" to VelvaraTheme.colors.green
                        "Rejected" -> "Afgewezen" to VelvaraTheme.colors.red
                        else       -> "Open" to VelvaraTheme.colors.amber
                    }
                    Pill(label, color = fg, bg = VelvaraTheme.colors.chip)
                }
                Text(
                    "Van ${p.submittedByName ?: "een klasgenoot"} · ${p.yesVotes} ja · ${p.noVotes} nee",
                    color = VelvaraTheme.colors.inkFaint,
                    style = MaterialTheme.typography.bodySmall,
                )
                // A null status counts as pending, so vote buttons show. Any status other than
                // "Pending" or null hides them, even an unknown one that still gets the "Open"
                // pill.
                if (p.status == "Pending" || p.status == null) {
                    if (vote == null) {
                        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Both buttons are disabled while loading is true.
                            OutlineButton("Ja", onClick = { onVote(p.id, true) }, enabled = !loading)
                            OutlineButton("Nee", onClick = { onVote(p.id, false) }, enabled = !loading)
                        }
                    } else {
                        Text(
                            if (vote == "yes") "Jij stemde ja" else "Jij stemde nee",
                            color = VelvaraTheme.colors.accent,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
    }
}
