/*
 * Builds the lazy-list card for writing a new board post: a header, then either a warning banner
 * while the board is locked or a text field with a counter and a post button. The draft lives in a
 * caller-owned MutableState that this code reads and writes directly. Posting passes the draft to
 * the view model together with a callback that clears it.
 */
package info.velvara.app.ui.prikbord

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material.icons.rounded.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import info.velvara.app.ui.components.BannerTone
import info.velvara.app.ui.components.InlineBanner
import info.velvara.app.ui.components.Kicker
import info.velvara.app.ui.components.PrimaryButton
import info.velvara.app.ui.components.TCard
import info.velvara.app.ui.components.TTextField
import info.velvara.app.ui.theme.VelvaraTheme

@Composable
internal fun LazyItemScope.ComposerCardItem(state: PrikbordUiState, draftText: MutableState<String>, viewModel: PrikbordViewModel) {
    TCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.PushPin, null, tint = VelvaraTheme.colors.accent)
            Spacer(Modifier.width(8.dp))
            Kicker("Nieuw bericht")
        }
        Spacer(Modifier.height(8.dp))
        // When the board is locked, no input is shown. lockMessage is used if it is non-null,
        // otherwise a fixed default text, and the draft is left untouched.
        if (state.locked) {
            InlineBanner(
                state.lockMessage ?: "Het prikbord is alleen beschikbaar tijdens pauzes en vrije uren.",
                tone = BannerTone.WARNING,
            )
        } else {
            // An edit that would make the draft longer than 280 characters is discarded whole, not
            // truncated. For example, pasting text that would reach 300 characters leaves the
            // previous draft unchanged.
            TTextField(
                value = draftText.value,
                onValueChange = { if (it.length <= 280) draftText.value = it },
                placeholder = "Wat wil je delen?",
                singleLine = false,
                minLines = 2,
            )
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Shows the draft's character count, so a 42-character draft shows 42/280.
                Text(
                    "${draftText.value.length}/280",
                    color = VelvaraTheme.colors.inkFaint,
                    style = MaterialTheme.typography.labelSmall,
                )
                // The click lambda is remembered per view model but reads draftText.value at click
                // time, so it posts the latest text. A blank or whitespace-only draft keeps the
                // button disabled, and state.sending drives its loading state.
                PrimaryButton(
                    "Plaatsen",
                    onClick = remember(viewModel) { { viewModel.post(draftText.value) { draftText.value = "" } } },
                    enabled = draftText.value.isNotBlank(),
                    loading = state.sending,
                    icon = Icons.Rounded.Send,
                    fullWidth = false,
                )
            }
        }
    }
}
