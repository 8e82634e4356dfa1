/*
 * Shows one chip per entry in fofCategories inside a flow row, marking as selected the chip that
 * matches the current UI state's category.
 */
package info.velvara.app.ui.fof

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.FeitOfFabelCategoryChips(
    model: FeitOfFabelViewModel,
    state: State<FofUiState>,
) {
    for (c in fofCategories) {
        // A click passes that chip's label to setCategory; selection reads state.value.category,
        // so it follows whatever the view model stores.
        CategoryChip(
            label    = c,
            selected = state.value.category == c,
            onClick  = { model.setCategory(c) },
        )
    }
}
