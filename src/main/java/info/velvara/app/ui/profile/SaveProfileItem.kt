/*
 * Shows the profile save button. It calls save on the view model and shows a loading state while
 * saving is true in state.
 */
package info.velvara.app.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import info.velvara.app.ui.components.PrimaryButton

@Composable
internal fun LazyItemScope.SaveProfileItem(
    viewModel: ProfileViewModel,
    state: State<ProfileUiState>,
) {
    PrimaryButton(
        text = "Profiel opslaan",
        onClick = viewModel::save,
        loading = state.value.saving,
    )
}
