/*
 * Wraps one date so a lazy list item renders it as a DateSeparator.
 */
package info.velvara.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import java.time.LocalDate

internal class DateSeparatorItem(private val date: LocalDate) {
    @Composable
    fun LazyItemScope.Render() {
        DateSeparator(date)
    }
}
