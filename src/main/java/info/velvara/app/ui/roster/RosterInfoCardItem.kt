/*
 * Renders a school card as a lazy-list item: a school icon with a "School" kicker, the roster's
 * school name as heading, and a fixed note about the automatic morning fetch. Only the heading
 * depends on state. It is read from state.value on each composition, so it changes when the roster
 * loads or changes.
 */
package info.velvara.app.ui.roster

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.School
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import info.velvara.app.ui.components.Kicker
import info.velvara.app.ui.components.TCard
import info.velvara.app.ui.theme.VelvaraTheme

internal class RosterInfoCardItem(
    private val state: State<RosterUiState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        TCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Rounded.School,
                    contentDescription = null,
                    tint = VelvaraTheme.colors.accent,
                )
                // The 8dp gap separates the icon from the kicker in the header row, the same
                // spacing the status card uses.
                Spacer(modifier = Modifier.width(8.dp))
                Kicker(text = "School")
            }
            // When state holds no roster, or the roster gives no school name, the heading falls
            // back to "Je school".
            Text(
                text = state.value.roster?.schoolName ?: "Je school",
                color = VelvaraTheme.colors.ink,
                style = MaterialTheme.typography.titleLarge,
            )
            // This note is static. It appears the same whether or not a roster is loaded or
            // linked.
            Text(
                text = "Je rooster wordt iedere ochtend automatisch opgehaald. Open je platform om " +
                    "handmatig te verversen.",
                color = VelvaraTheme.colors.inkSoft,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
