/*
 * Each recomposition reads the current user and the noticeboard flag from the observed state, then
 * passes them to a shared category row inside a card, with the view model's setter as the change
 * callback.
 */
package info.velvara.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import info.velvara.app.ui.components.TCard

/** Card with the toggle for bike-buddy noticeboard pushes; only enabled while push notifications are on. */
@Composable
internal fun LazyItemScope.BikePrikbordCardItem(viewModel: NotificationsViewModel, state: State<NotificationsUiState>) {
    TCard {
        val user = state.value.user
        // A null user counts as disabled, so the row cannot be toggled before a user is loaded.
        val friendsPushEnabled = user != null && user.pushNotificationsEnabled
        val bikePrikbordPush = state.value.bikePrikbordPush
        CategoryRow(
            "Prikbordseintje van fietsmaatjes vlak v\u00f3\u00f3r de laatste bel",
            "E\u00e9n seintje per dag als je fietsmaatje een oproep plaatst",
            bikePrikbordPush,
            friendsPushEnabled,
            viewModel::setBikePrikbord,
        )
    }
}
