/*
 * Renders a save text button that sends the current rename value to the view model. It closes the
 * rename state straight away, without waiting for any result.
 */
package info.velvara.app.ui.crew

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class CrewManageScreenRenameButton(
    private val viewModel: CrewViewModel,
    private val renameValue: MutableState<String>,
    private val showRename: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // This is keyed only on viewModel. The lambda reads renameValue when clicked, so later
        // edits are still the ones submitted.
        val onRename: () -> Unit =
            remember(
                viewModel,
            ) {
                {
                    viewModel.rename(renameValue.value)
                    showRename.value = false
                }
            }
        TextButton(
            onClick = onRename,
            content = CrewManageScreenParts.saveLabel,
        )
    }
}
