/*
 * Renders the form for creating a crew inside a card column: a heading, a crew-name field and a
 * create button. The name and the form-visibility flag are MutableState objects owned by the
 * caller. The button asks the view model to create the crew, and the success callback clears the
 * name and hides the form.
 */
package info.velvara.app.ui.crew

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import info.velvara.app.ui.components.Kicker
import info.velvara.app.ui.components.PrimaryButton
import info.velvara.app.ui.components.TTextField

internal class CreateCrewCardContent(
    private val viewModel: CrewViewModel,
    private val name: MutableState<String>,
    private val showCreate: MutableState<Boolean>,
    private val state: State<CrewUiState>,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        Kicker(
            text = "Nieuwe crew",
        )
        Spacer(
            modifier = Modifier.height(8.dp),
        )
        TTextField(
            value = name.value,
            onValueChange = { name.value = it.take(40) },
            label = "Crewnaam (3\u201340 tekens)",
            placeholder = "4V2",
        )
        Spacer(
            modifier = Modifier.height(8.dp),
        )
        // This is keyed only on viewModel. The lambda reads name.value when clicked, so it sends
        // the current text without being rebuilt on every keystroke.
        val onCreate: () -> Unit =
            remember(
                viewModel,
            ) {
                {
                    viewModel.create(name.value) {
                        name.value = ""
                        showCreate.value = false
                    }
                }
            }
        // Length is counted after trimming, so "  ab " counts as 2 and keeps the button disabled.
        val enabled: Boolean = name.value.trim().length in 3..40
        PrimaryButton(text = "Aanmaken", onClick = onCreate, enabled = enabled, loading = state.value.actionLoading)
    }
}
