package info.velvara.app.ui.today

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

// De FoF-strook (`FofStrip`) met het publieke statement als eigen `LazyColumn`-item.
internal class TodayFofStripItem(
    private val onOpenFof: () -> Unit,
    private val state: State<TodayUiState>,
) {
    @Composable
    fun LazyItemScope.Item() {
        // Reading state.value inside composition lets this item recompose on state changes; fof
        // and publicStatement may both be null.
        FofStrip(
            state.value.fof,
            state.value.publicStatement,
            onOpenFof,
        )
    }
}
