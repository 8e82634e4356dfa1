/*
 * Renders the roster-linking list items. One overload wraps the platform card in a TCard; the
 * other shows either a masked view of an already linked iCal link or an editor with a connect
 * button. The linking overload reads RosterUiState from the given State and sends URL edits and
 * connect requests to RosterViewModel. It switches between the masked and editable views through
 * the revealUrl flag, which the caller owns. isLinked decides which mode applies, and maskIcalUrl
 * builds the masked text.
 */
package info.velvara.app.ui.roster

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import info.velvara.app.data.api.dto.RosterStateDto
import info.velvara.app.ui.components.Kicker
import info.velvara.app.ui.components.OutlineButton
import info.velvara.app.ui.components.PrimaryButton
import info.velvara.app.ui.components.TCard
import info.velvara.app.ui.components.TTextField
import info.velvara.app.ui.theme.VelvaraTheme

/** List item holding the connect card for the given platform. */
@Composable
internal fun LazyItemScope.RosterConnectItem(
    info: PlatformInfo,
    context: Context,
) {
    // Same name as the linking overload; the parameter lists tell the two apart.
    TCard {
        RosterConnectCard(info, context)
    }
}

// Kaart om de iCal-link te koppelen; een gekoppelde link blijft gemaskeerd tot de gebruiker hem wil tonen.
@Composable
internal fun LazyItemScope.RosterConnectItem(
    info: PlatformInfo,
    state: State<RosterUiState>,
    revealUrl: MutableState<Boolean>,
    viewModel: RosterViewModel,
) {
    // True only when a roster exists, its platform equals this card's id and its linked flag is
    // set; a null roster counts as not linked.
    val linked = isLinked(state.value.roster, info.id)
    TCard {
        Kicker(if (linked) "Gekoppelde link" else "Koppelen")
        Spacer(Modifier.height(8.dp))
        // A blank URL skips the masked view even when linked, so the user gets an editable field
        // instead of an empty mask.
        if (linked && !revealUrl.value && state.value.url.isNotBlank()) {
            Text(maskIcalUrl(state.value.url), color = VelvaraTheme.colors.inkSoft, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(4.dp))
            Text(
                "De link bevat een persoonlijke toegangscode. Daarom tonen we hem pas als je hem wilt wijzigen.",
                color = VelvaraTheme.colors.inkFaint, style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(10.dp))
            // Setting the flag switches this card to the editor on the next recomposition.
            OutlineButton("Link tonen of wijzigen", onClick = { revealUrl.value = true })
        } else {
            // Every keystroke goes through setUrl, so the field shows only what the ViewModel
            // stores in state.
            TTextField(value = state.value.url, onValueChange = viewModel::setUrl,
                label = "iCal-link", placeholder = "https://…")
            Spacer(Modifier.height(10.dp))
            // loading follows the connecting flag, so the button reflects a connect still in
            // progress.
            PrimaryButton(if (state.value.connecting) "Bezig…" else "Koppelen",
                onClick = { viewModel.connect(info.id) },
                loading = state.value.connecting, icon = Icons.Rounded.Link)
            Text(
                "De link begint meestal met https:// of webcal://. We halen je rooster op en bewaren alleen de lessen.",
                modifier = Modifier.padding(top = 8.dp),
                color = VelvaraTheme.colors.inkFaint, style = MaterialTheme.typography.bodySmall,
            )
            // Offered only when linked; clearing the flag returns to the masked view, provided the
            // URL is not blank.
            if (linked) Text("Link verbergen",
                modifier = Modifier.clickable { revealUrl.value = false }.padding(vertical = 14.dp),
                color = VelvaraTheme.colors.accent, style = MaterialTheme.typography.labelLarge)
        }
    }
}


/** Whether [roster] is linked through [platform] (an id such as "zermelo"). */
internal fun isLinked(roster: RosterStateDto?, platform: String): Boolean =
    roster != null && roster.platform == platform && roster.linked

/**
 * Keeps the scheme and host of an iCal link and hides the rest, which holds the personal access
 * code, except for its last 4 characters: "https://x.zportal.nl/••••••••a1b2".
 */
internal fun maskIcalUrl(url: String): String {
    val link = url.trim()
    // hostStart points just past "://", or to 0 when there is no scheme.
    val hostStart = link.indexOf("://").let { if (it < 0) 0 else it + 3 }
    val pathStart = link.indexOf('/', hostStart).let { if (it < 0) link.length else it + 1 }
    val rest = link.substring(pathStart)
    // A link with nothing after the host is returned trimmed but otherwise unchanged.
    if (rest.isEmpty()) return link
    return link.substring(0, pathStart) + "••••••••" + (if (rest.length > 8) rest.takeLast(4) else "")
}
