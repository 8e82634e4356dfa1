/*
 * Opens the crew screen in manage mode without reading any back stack arguments; back pops this
 * entry.
 */
package info.velvara.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import info.velvara.app.di.AppContainer
import info.velvara.app.ui.crew.CrewManageScreen

/** Crew management destination. */
class CrewManageDestination(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, back: NavBackStackEntry) {
        // Only the mode string separates this from the create and join destinations.
        CrewManageScreen(container = container, mode = "manage", onBack = { nav.popBackStack() })
    }
}
