/*
 * Shows one lazy-list permission card whose button calls openBatterySettings with the context
 * stored in the class; Item must be called inside a LazyItemScope.
 */
package info.velvara.app.ui.alarm

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BatterySaver
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class BatteryPermissionItem(private val context: Context) {

    @Composable
    fun LazyItemScope.Item() {
        // The click lambda is remembered per context, so every recomposition passes the same
        // instance, and only a new context builds another.
        PermissionCard(
            icon = Icons.Rounded.BatterySaver,
            title = "Batterijbesparing",
            body = "Sluit Velvara uit van batterijbesparing voor de betrouwbaarste wekker. " +
                "Dit is optioneel.",
            action = "Instellingen openen",
            onAction = remember(context) { { openBatterySettings(context) } },
        )
    }
}
