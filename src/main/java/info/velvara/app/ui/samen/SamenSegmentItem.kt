/*
 * Shows the segmented control with the state's current segment selected, sending each selection to
 * the view model's setSegment.
 */
package info.velvara.app.ui.samen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/** Lazy-list item: the segmented control that selects the active segment. */
private class SamenSegmentItem(private val viewModel: SamenViewModel, private val state: State<SamenUiState>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Remembering the bound reference keyed on viewModel keeps one callback instance across
        // recompositions.
        SegmentedControl(
            selected = state.value.segment,
            onSelect = remember(viewModel) { viewModel::setSegment },
        )
    }
}
