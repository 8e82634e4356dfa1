package info.velvara.app.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import info.velvara.app.ui.components.TCard

@Composable
internal fun LazyItemScope.ProfileCard(viewModel: ProfileViewModel, state: State<ProfileUiState>) {
    TCard { ProfileCardContent(viewModel, state) }
}
