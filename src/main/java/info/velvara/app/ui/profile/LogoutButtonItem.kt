/*
 * Shows the logout button as a lazy list item; clicking it only sets the shared confirmLogout flag
 * to true, and logoutAndReset later clears that flag together with loggingOut.
 */
package info.velvara.app.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Logout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import info.velvara.app.ui.components.OutlineButton

/**
 * List item with the logout button; clicking it asks for confirmation.
 */
internal class LogoutButtonItem(
    private val confirmLogout: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The click lambda is remembered with no keys, so the same instance is kept across
        // recompositions.
        OutlineButton(
            text = "Uitloggen",
            icon = Icons.Rounded.Logout,
            onClick = remember { { confirmLogout.value = true } },
        )
    }
}
