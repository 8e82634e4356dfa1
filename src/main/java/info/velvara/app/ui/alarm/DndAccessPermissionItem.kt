/*
 * Shows one lazy-list permission card asking for Do Not Disturb access; its button calls
 * openDndSettings with the context given at construction.
 */
package info.velvara.app.ui.alarm

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class DndAccessPermissionItem(private val context: Context) {

    @Composable
    fun LazyItemScope.Item() {
        // Remembering the lambda keyed on context gives the card one stable callback until the
        // context itself changes.
        PermissionCard(
            icon = Icons.Rounded.Shield,
            title = "Sta toegang tot Niet storen toe",
            body = "De app zet je telefoon alleen tijdens les op stil en daarna weer aan.",
            action = "Toegang geven",
            onAction = remember(context) { { openDndSettings(context) } },
        )
    }
}
