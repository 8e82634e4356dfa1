/*
 * Adds one lazy-list item holding a result card. The nullable correct flag picks the card colour,
 * icon, tint and Dutch heading; null stands for having voted today without a known outcome. An
 * optional explanation and a fixed footer line follow the heading row.
 */
package info.velvara.app.ui.fof

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import info.velvara.app.ui.components.TCard
import info.velvara.app.ui.theme.VelvaraTheme

private fun LazyListScope.resultItem(correct: Boolean?, explanation: String?) {
    item {
        TCard(
            containerColor = when (correct) {
                true  -> VelvaraTheme.colors.greenSoft
                false -> VelvaraTheme.colors.red.copy(alpha = 0.10f)
                null  -> VelvaraTheme.colors.surface
            },
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only true gets the check icon. False and null both show the close icon, but null
                // is tinted with the accent colour instead of red.
                val icon = if (correct == true) Icons.Rounded.CheckCircle else Icons.Rounded.Close
                val tint = when (correct) {
                    true -> VelvaraTheme.colors.green
                    false -> VelvaraTheme.colors.red
                    null -> VelvaraTheme.colors.accent
                }
                Icon(icon, null, tint = tint)
                Spacer(Modifier.width(8.dp))
                Text(
                    when (correct) {
                        true -> "Goed geantwoord!"
                        false -> "Helaas, dat klopt niet."
                        null -> "Je hebt vandaag gestemd."
                    },
                    color = VelvaraTheme.colors.ink,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            Spacer(Modifier.height(8.dp))
            // Null or blank explanations are skipped entirely. When one is shown, two 8dp height
            // spacers come before it.
            explanation?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = VelvaraTheme.colors.ink, style = MaterialTheme.typography.bodyMedium)
            }
            // This spacer is added whether or not an explanation appears. Without one, the heading
            // row and footer are separated by two 8dp spacers.
            Spacer(Modifier.height(8.dp))
            Text(
                "Morgen weer een nieuwe stelling.",
                color = VelvaraTheme.colors.inkFaint,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
