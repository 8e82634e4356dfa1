/*
 * Renders a crew invite card for a lazy list: an email field and an invite button that share one
 * caller-owned text state. Typing writes to that state, the button sends its value through the
 * view model, and the button's loading flag comes from the crew UI state.
 */
package info.velvara.app.ui.crew

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import info.velvara.app.ui.components.Kicker
import info.velvara.app.ui.components.PrimaryButton
import info.velvara.app.ui.components.TCard
import info.velvara.app.ui.components.TTextField

internal class InviteCardItem(
    private val viewModel: CrewViewModel,
    private val inviteEmail: MutableState<String>,
    private val uiState: State<CrewUiState>,
) {
    /**
     * Being an extension on LazyItemScope, this can only be called from inside a lazy list item
     * block.
     */
    @Composable
    fun LazyItemScope.Item() {
        TCard {
            InviteContent()
        }
    }

    @Composable
    private fun ColumnScope.InviteContent() {
        Kicker("Nodig een vriend uit")
        Spacer(Modifier.height(8.dp))
        // Each keystroke is written back to the shared state, which recomposes the button's
        // enabled check below.
        TTextField(
            value = inviteEmail.value,
            onValueChange = { inviteEmail.value = it },
            label = "E-mailadres",
            placeholder = "vriend@school.nl",
        )
        Spacer(Modifier.height(8.dp))
        // Enabled only when the text contains "@", so "a@b" enables it and "ab" does not; no other
        // validation happens here.
        PrimaryButton(
            text = "Uitnodigen",
            // Clears the field once the invite has gone out
            onClick = { viewModel.invite(inviteEmail.value) { inviteEmail.value = "" } },
            enabled = inviteEmail.value.contains("@"),
            loading = uiState.value.actionLoading,
            icon = Icons.Rounded.PersonAdd,
        )
    }
}
