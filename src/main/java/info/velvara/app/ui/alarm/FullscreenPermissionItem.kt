/*
 * Shows one lazy-list permission card about opening the alarm full screen; its button calls
 * openFullScreenSettings with the context stored in the class.
 */
package info.velvara.app.ui.alarm

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class FullscreenPermissionItem(private val context: Context) {

    @Composable
    fun LazyItemScope.Item() {
        // Keyed on context, the remembered lambda stays the same instance across recompositions
        // and is rebuilt only when the context changes.
        PermissionCard(
            icon = Icons.Rounded.Fullscreen,
            title = "Zet de wekker op volledig scherm",
            body = "Zonder deze toestemming blijft de wekker als melding staan en moet je erop " +
                "tikken. Met toestemming springt het wekkerscherm zelf open.",
            action = "Instellingen openen",
            onAction = remember(context) { { openFullScreenSettings(context) } },
        )
    }
}
