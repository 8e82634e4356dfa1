package info.velvara.app.ui.schedule

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import info.velvara.app.ui.components.clock
import info.velvara.app.ui.theme.VelvaraTheme

// Draws one gap or break row in the schedule, with its label and time range,
// laid out for the current font scale.
@Composable
private fun GapRow(entry: TimelineEntry.GapEntry) {
    // The label and time sit on one line. At large font scales the label and
    // range stack and the row gets a wider start indent.
    val largeFont = LocalDensity.current.fontScale > 1.3f
    // Modifier order matters here: the first padding lies outside the background, so it acts as
    // the margin and indent, while the second padding insets the text inside the rounded fill.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = if (largeFont) 74.dp else 56.dp,
                top = 3.dp,
                bottom = 3.dp,
            )
            .background(
                if (entry.isBreak)
                    VelvaraTheme.colors.amber.copy(alpha = 0.12f)
                else
                    VelvaraTheme.colors.greenSoft,
                RoundedCornerShape(10.dp),
            )
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = if (largeFont) Alignment.Top else Alignment.CenterVertically,
    ) {
        // The threshold is strict, so a font scale of exactly 1.3 still uses the single-line
        // layout.
        if (largeFont) {
            // As the Row's only child, the Column sits at the start, so SpaceBetween has no effect
            // in this branch.
            Column {
                // The label text, style and colours repeat in the single-line branch below, so
                // change both together.
                Text(
                    text = if (entry.isBreak) "Pauze" else "Velvara",
                    style = MaterialTheme.typography.labelLarge,
                    color = if (entry.isBreak) VelvaraTheme.colors.amber
                    else VelvaraTheme.colors.green,
                )
                Text(
                    text = "${entry.start.clock()}–${entry.end.clock()}",
                    style = MaterialTheme.typography.labelSmall,
                    color = VelvaraTheme.colors.inkSoft,
                )
            }
        } else {
            Text(
                text = if (entry.isBreak) "Pauze" else "Velvara",
                style = MaterialTheme.typography.labelLarge,
                color = if (entry.isBreak) VelvaraTheme.colors.amber
                else VelvaraTheme.colors.green,
            )
            // SpaceBetween pushes this range to the end edge, opposite the label.
            Text(
                text = "${entry.start.clock()}–${entry.end.clock()}",
                style = MaterialTheme.typography.labelSmall,
                color = VelvaraTheme.colors.inkSoft,
            )
        }
    }
}
