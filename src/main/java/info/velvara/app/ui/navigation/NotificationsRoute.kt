/*
 * Wraps the notification settings screen as a navigation destination and gives it the shared
 * container and a back action that pops the current entry.
 */
package info.velvara.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import info.velvara.app.di.AppContainer
import info.velvara.app.ui.settings.NotificationsScreen

internal class NotificationsRoute(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Popping with no argument removes only this entry and returns to the screen that opened
        // notifications.
        NotificationsScreen(container = container, onBack = { nav.popBackStack() })
    }
}
