/*
 * Shows the Prikbord tab as a lazy-list item, routing posting and deleting to the view model and
 * opening the board through the given callback.
 */
package info.velvara.app.ui.samen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/** Lazy-list item: the Prikbord tab. */
internal class SamenPrikbordTabItem(
    private val viewModel: SamenViewModel,
    private val onOpenPrikbord: () -> Unit,
    private val state: State<SamenUiState>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val uiState = state.value
        // The post lambda forwards both the text and the clear callback to postPrikbord; both
        // lambdas are remembered per view model.
        PrikbordTab(
            uiState,
            post = remember(viewModel) { { text: String, clear: () -> Unit -> viewModel.postPrikbord(text, clear) } },
            deletePost = remember(viewModel) { viewModel::deletePost },
            onOpenPrikbord = onOpenPrikbord,
        )
    }
}
