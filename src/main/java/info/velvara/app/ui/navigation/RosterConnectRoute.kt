/*
 * Wraps the roster-connection screen as a navigation destination and passes it the container, a
 * null second argument, a back action and a handler that opens a per-platform route.
 */
package info.velvara.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import info.velvara.app.di.AppContainer
import info.velvara.app.ui.roster.RosterConnectScreen

internal class RosterConnectRoute(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        RosterConnectScreen(
            container,
            null,
            onBack = { nav.popBackStack() },
            onConnectPlatform = { platform -> nav.navigate(Routes.rosterPlatform(platform)) },
        )
    }
}
