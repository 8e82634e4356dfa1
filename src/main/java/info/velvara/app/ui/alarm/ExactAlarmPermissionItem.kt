/*
 * Shows one lazy-list permission card about exact alarms; its button calls openExactAlarmSettings
 * with the context kept by the class.
 */
package info.velvara.app.ui.alarm

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Alarm
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class ExactAlarmPermissionItem(private val context: Context) {

    @Composable
    fun LazyItemScope.Item() {
        // The callback is remembered per context, so each recomposition passes the same lambda
        // instead of a new one.
        PermissionCard(
            icon = Icons.Rounded.Alarm,
            title = "Sta exacte wekkers toe",
            body = "Zonder deze toegang kan Android de wekker niet precies op tijd laten afgaan.",
            action = "Instellingen openen",
            onAction = remember(context) { { openExactAlarmSettings(context) } },
        )
    }
}
