/*
 * Draws the card for a linked roster platform: a green "Gekoppeld" pill, a refresh button, a
 * disconnect button, and a link-style full refresh with its explanation. Both refresh actions call
 * the view model with info.id. Disconnect only sets confirmDisconnect to true, leaving
 * confirmation and the disconnect itself to whoever observes that flag. Labels and enabled flags
 * read state.value, so the card redraws as refreshing or connecting changes.
 */
package info.velvara.app.ui.roster

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import info.velvara.app.ui.components.OutlineButton
import info.velvara.app.ui.components.Pill
import info.velvara.app.ui.components.TCard
import info.velvara.app.ui.theme.VelvaraTheme

/**
 * Declared on LazyItemScope, so it can only be called from inside a lazy list item.
 */
@Composable
internal fun LazyItemScope.RosterLinkedItem(
    viewModel: RosterViewModel,
    info: PlatformInfo,
    state: State<RosterUiState>,
    confirmDisconnect: MutableState<Boolean>,
) {
    TCard {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Pill(
                "Gekoppeld",
                color = VelvaraTheme.colors.green,
                bg = VelvaraTheme.colors.greenSoft,
            )
            // The weighted spacer takes the rest of the row, keeping the pill at the start.
            Spacer(Modifier.weight(1f))
        }
        Spacer(Modifier.height(10.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // While refreshing, the label gains an ellipsis and the button is disabled, which
            // blocks repeat refresh calls until the flag clears; the spinner stays off.
            OutlineButton(
                text = if (state.value.refreshing) "Verversen…" else "Verversen",
                onClick = { viewModel.refresh(info.id) },
                modifier = Modifier.weight(1f),
                enabled = !state.value.refreshing,
                icon = Icons.Rounded.Refresh,
                loading = false,
            )
            // Disabled while connecting, so no disconnect confirmation can be raised during that
            // work.
            OutlineButton(
                text = "Ontkoppelen",
                onClick = {
                    confirmDisconnect.value = true
                },
                modifier = Modifier.weight(1f),
                enabled = !state.value.connecting,
                loading = false,
            )
        }
        Spacer(Modifier.height(6.dp))
        // Clickable comes before padding, so the 14dp vertical padding is part of the tap target.
        // Passes force = true to refetch even with a valid cache.
        Text(
            text = "Volledig verversen",
            style = MaterialTheme.typography.labelLarge,
            color = VelvaraTheme.colors.accent,
            modifier = Modifier
                .clickable { viewModel.refresh(info.id, force = true) }
                .padding(vertical = 14.dp),
        )
        // Tells the user that the full refresh fetches the roster again even when the cache is
        // still valid.
        Text(
            text = "Haalt je rooster opnieuw op, ook als de cache nog geldig is.",
            style = MaterialTheme.typography.bodySmall,
            color = VelvaraTheme.colors.inkFaint,
        )
    }
}
