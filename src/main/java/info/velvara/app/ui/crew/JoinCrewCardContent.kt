/*
 * Renders the form for joining a crew by code inside a card column: a heading, a code field, a
 * join button and a hint line. The code text and the join-visibility flag are caller-owned
 * MutableState objects. The button hands the code to the view model, and its success callback
 * clears the field and hides the form. The loading flag comes from the shared crew UI state.
 */
package info.velvara.app.ui.crew

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import info.velvara.app.ui.components.Kicker
import info.velvara.app.ui.components.PrimaryButton
import info.velvara.app.ui.components.TTextField
import info.velvara.app.ui.theme.VelvaraTheme

internal class JoinCrewCardContent(
    private val viewModel: CrewViewModel,
    private val joinCode: MutableState<String>,
    private val showJoin: MutableState<Boolean>,
    private val state: State<CrewUiState>,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        Kicker(
            text = "Deelnemen met code",
        )
        Spacer(
            modifier = Modifier.height(8.dp),
        )
        TTextField(
            value = joinCode.value,
            onValueChange = { joinCode.value = it },
            label = "Crewcode",
            placeholder = "4v2-a1b2c3",
        )
        Spacer(
            modifier = Modifier.height(8.dp),
        )
        // This is keyed only on viewModel and reads joinCode.value at click time, so it always
        // submits the latest text.
        val onJoin: () -> Unit =
            remember(
                viewModel,
            ) {
                {
                    viewModel.join(joinCode.value) {
                        joinCode.value = ""
                        showJoin.value = false
                    }
                }
            }
        PrimaryButton(
            text = "Deelnemen",
            onClick = onJoin,
            enabled = !joinCode.value.isBlank(),
            loading = state.value.actionLoading,
        )
        Text(
            text = "Vraag de crewcode aan de eigenaar van de crew.",
            modifier = Modifier.padding(top = 6.dp),
            color = VelvaraTheme.colors.inkFaint,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
