/*
 * Shows one lazy-list card asking for notification permission; on click it either launches the
 * POST_NOTIFICATIONS request through the given launcher or calls openAppSettings with the stored
 * context.
 */
package info.velvara.app.ui.alarm

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class NotificationPermissionItem(
    private val launcher: ManagedActivityResultLauncher<String, Boolean>,
    private val context: Context,
) {

    @Composable
    fun LazyItemScope.Item() {
        // The lambda is remembered keyed on both launcher and context, so a change in either
        // rebuilds it; the SDK check inside runs on each click, not at composition.
        PermissionCard(
            icon = Icons.Rounded.Notifications,
            title = "Sta meldingen toe",
            body = "De wekker en lesuitval verschijnen als melding.",
            action = "Meldingen toestaan",
            onAction = remember(launcher, context) {
                {
                    // The runtime permission request only exists from API 33 on
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // The Boolean grant result goes to the callback the launcher was
                        // registered with, not back to this card.
                        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        // Below API 33 nothing is requested here; the button sends the user to
                        // openAppSettings with the stored context instead.
                        openAppSettings(context)
                    }
                }
            },
        )
    }
}
