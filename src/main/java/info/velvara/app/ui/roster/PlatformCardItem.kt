/*
 * Wraps one roster platform as a lazy-list item. On each composition it reads the current roster
 * from the shared state and asks isLinked whether that roster matches this platform's id. It
 * passes the result to PlatformCard. A tap sends the platform id back through onOpenPlatform, so
 * the caller decides what opening a platform does. PlatformCard only lays out the name, the
 * description, the optional pill and a chevron.
 */
package info.velvara.app.ui.roster

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import info.velvara.app.ui.components.Pill
import info.velvara.app.ui.components.TCard
import info.velvara.app.ui.theme.VelvaraTheme

/**
 * Keeps no state of its own. The linked flag is recomputed from state.value each time invoke runs,
 * so the pill follows roster changes.
 */
internal class PlatformCardItem(
    private val platformInfo: PlatformInfo,
    private val onOpenPlatform: (String) -> Unit,
    private val state: State<RosterUiState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        PlatformCard(
            platformInfo = platformInfo,
            isLinked = isLinked(state.value.roster, platformInfo.id),
            onClick = { onOpenPlatform(platformInfo.id) },
        )
    }
}

/** A platform to choose: name, description and a "Gekoppeld" pill when the roster comes from it. */
@Composable
internal fun PlatformCard(platformInfo: PlatformInfo, isLinked: Boolean, onClick: () -> Unit) {
    TCard(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column all width left after the pill and chevron, so a
            // long description wraps instead of pushing the chevron off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(platformInfo.name, color = VelvaraTheme.colors.ink, style = MaterialTheme.typography.titleMedium)
                Text(platformInfo.description, color = VelvaraTheme.colors.inkSoft, style = MaterialTheme.typography.bodySmall)
            }
            if (isLinked) {
                // The spacer sits inside the if, so an unlinked card gets no extra gap before the
                // chevron.
                Spacer(Modifier.width(8.dp))
                Pill("Gekoppeld", color = VelvaraTheme.colors.green, bg = VelvaraTheme.colors.greenSoft)
            }
            Icon(Icons.Rounded.ChevronRight, contentDescription = null, tint = VelvaraTheme.colors.inkFaint)
        }
    }
}
