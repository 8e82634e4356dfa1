/*
 * Builds a card with a title, a hint, a button wired to the view model's test action and, while
 * notification permission is missing, a note asking for it; every value comes from the observed
 * state, so the card updates as it changes.
 */
package info.velvara.app.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import info.velvara.app.ui.components.PrimaryButton
import info.velvara.app.ui.components.TCard
import info.velvara.app.ui.theme.VelvaraTheme

/** Card that lets the user send a test push; the button needs permission and push notifications enabled. */
@Composable
internal fun LazyItemScope.TestCardItem(viewModel: NotificationsViewModel, state: State<NotificationsUiState>) {
    TCard {
        Text(
            "Testmelding",
            color = VelvaraTheme.colors.ink,
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            "Krijg je het? Dan werken pushmeldingen op dit apparaat.",
            color = VelvaraTheme.colors.inkSoft,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(10.dp))
        PrimaryButton(
            "Stuur testmelding",
            viewModel::test,
            enabled = state.value.permissionGranted && state.value.user?.pushNotificationsEnabled == true,
            loading = state.value.testing,
        )
        // Only missing permission gets this note; with permission granted but push turned off, the
        // button is disabled and nothing explains why.
        if (!state.value.permissionGranted) {
            Text(
                "Sta eerst meldingen toe op dit apparaat.",
                modifier = Modifier.padding(top = 6.dp),
                color = VelvaraTheme.colors.inkFaint,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
