/*
 * Adapts a homework item to HomeworkCard by building its three callbacks. Done and bring toggles
 * go to the view model, and URL opens go to CustomTabsHelper.
 */
package info.velvara.app.ui.homework

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import info.velvara.app.data.api.dto.HomeworkBringItemDto
import info.velvara.app.data.api.dto.HomeworkItemDto
import info.velvara.app.platform.browser.CustomTabsHelper

@Composable
fun LazyItemScope.HomeworkItemCard(
    item: HomeworkItemDto,
    viewModel: HomeworkViewModel,
    context: Context,
) {
    // Each lambda is remembered with its captured values as keys, so the same instance survives
    // recomposition until item, viewModel or context changes.
    val onToggle = remember(item, viewModel) { { viewModel.toggleDone(item) } }
    val onBring = remember(item, viewModel) { { bring: HomeworkBringItemDto -> viewModel.toggleBring(item, bring) } }
    val onOpenUrl = remember(context) { { url: String -> CustomTabsHelper.open(context, url) } }

    HomeworkCard(
        item = item,
        onToggleDone = onToggle,
        onToggleBring = onBring,
        onOpenUrl = onOpenUrl,
    )
}
