/*
 * Wraps the bike-time content in a TCard so it forms one lazy-list item.
 */
package info.velvara.app.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import info.velvara.app.ui.components.TCard

@Composable
internal fun LazyItemScope.BikeCardItem(viewModel: ProfileViewModel, state: State<ProfileUiState>) {
    TCard { BikeCardContent(viewModel, state) }
}
