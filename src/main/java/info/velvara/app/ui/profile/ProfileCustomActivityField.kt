/*
 * Builds the row where a pupil adds a custom activity: a text field filling the free width next to
 * an add button. The public composable binds customActivity and the view model's setter and add
 * action to a private, generic row. Typing updates the view model on each change, and both ways of
 * submitting call addCustomActivity.
 */
package info.velvara.app.ui.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import info.velvara.app.ui.components.TTextField

/**
 * The Done key and the add button both call addCustomActivity.
 */
@Composable
internal fun ProfileCustomActivityField(viewModel: ProfileViewModel, state: State<ProfileUiState>) = TextFieldController(
    value = state.value.customActivity, onValueChange = viewModel::setCustomActivity,
    label = "Maak je eigen activiteit", placeholder = "Programmeren, Koken, Skeelers…",
    onDone = viewModel::addCustomActivity,
)

/**
 * Takes plain values and callbacks, with no view model, so the same row layout can serve any text
 * plus submit action.
 */
@Composable
private fun TextFieldController(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String? = null,
    onDone: () -> Unit,
) = Row(verticalAlignment = Alignment.CenterVertically) {
    // weight(1f) gives the field all remaining width, leaving the button its own size.
    Column(Modifier.weight(1f).padding(
        top = 8.dp,
        end = 8.dp,
        bottom = 8.dp,
    )) {
        // With the Done IME action and onImeAction set to onDone, the keyboard's action key
        // submits.
        TTextField(
            value, onValueChange, label, placeholder = placeholder,
            imeAction = ImeAction.Done, onImeAction = onDone,
        )
    }
    // This runs the same onDone as the keyboard's Done action.
    FilledTonalIconButton(onClick = onDone) { Icon(Icons.Rounded.Add, contentDescription = "Toevoegen aan je activiteiten") }
}
