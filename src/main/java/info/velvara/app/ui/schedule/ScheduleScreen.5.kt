package info.velvara.app.ui.schedule

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import info.velvara.app.ui.components.OutlineButton
import info.velvara.app.ui.components.PrimaryButton
import info.velvara.app.ui.components.TCard
import info.velvara.app.ui.components.Kicker
import info.velvara.app.ui.components.clock
import info.velvara.app.ui.theme.VelvaraTheme
import java.time.LocalTime

// --- Gemeld & meldingen ---

@Composable
private fun ReportCard(onReportCancellation: () -> Unit, onReportChange: () -> Unit) {
    // The card only forwards the two click callbacks; the caller handles the reporting itself.
    TCard {
        Kicker("Uitval of wijziging")
        Spacer(Modifier.height(4.dp))
        Text("Klopt er iets niet?", style = MaterialTheme.typography.titleLarge, color = VelvaraTheme.colors.ink)
        Text(
            "Iedereen in je klas krijgt meteen een seintje.",
            style = MaterialTheme.typography.bodySmall,
            color = VelvaraTheme.colors.inkSoft,
        )
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons take weight(1f), so they split the row equally after the 8dp gap,
            // whatever their label lengths.
            PrimaryButton(text = "Uitval melden", onClick = onReportCancellation, modifier = Modifier.weight(1f))
            OutlineButton(text = "Wijziging", onClick = onReportChange, modifier = Modifier.weight(1f))
        }
    }
}

/**
 * Marks the current time: a dot, a line filling the remaining width, then "nu" followed by the
 * time as formatted by clock.
 */
@Composable
private fun NowLine(time: LocalTime) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(7.dp).background(VelvaraTheme.colors.accent, CircleShape))
        // The weight(1f) gives the line whatever width the dot and label leave, so a longer label
        // shortens the line.
        Box(Modifier.weight(1f).height(1.5.dp).background(VelvaraTheme.colors.accent))
        Text(
            "nu " + clock(time),
            color = VelvaraTheme.colors.accent,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(start = 8.dp),
        )
    }
}
