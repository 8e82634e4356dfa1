/*
 * Shows the placeholder for an empty board, picking the icon, title and message from state.locked.
 */
package info.velvara.app.ui.prikbord

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.runtime.Composable

import info.velvara.app.ui.components.EmptyState

@Composable
internal fun LazyItemScope.EmptyStateItem(state: PrikbordUiState) {
    // All three arguments switch on the same flag. A locked board shows the lock icon with the
    // closed texts, and an open board shows the pin with an invitation to post.
    EmptyState(
        icon = if (state.locked) Icons.Rounded.Lock else Icons.Rounded.PushPin,
        title = if (state.locked) "Prikbord gesloten" else "Nog geen berichten",
        message = if (state.locked)
            "Je kunt weer plaatsen tijdens een pauze of velvara."
        else
            "Plaats de eerste. Het prikbord is er voor je crew.",
    )
}
