/*
 * Wraps the school verification body in a TCard as a lazy list item. A new SchoolCardContent is
 * built on each composition, and with brings it into scope so its ColumnScope.Content member
 * extension can be called inside the card.
 */
package info.velvara.app.ui.profile

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import info.velvara.app.ui.components.TCard

/**
 * List item wrapping the school verification content in a card.
 */
internal class SchoolCardItem(
    private val context: Context,
    private val state: State<ProfileUiState>,
) {
    @Composable
    fun LazyItemScope.Content() {
        TCard {
            with(SchoolCardContent(context, state)) {
                Content()
            }
        }
    }
}
