/*
 * Opens the crew screen in join mode with no code prefilled and no arguments read; back pops this
 * entry.
 */
package info.velvara.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import info.velvara.app.di.AppContainer
import info.velvara.app.ui.crew.CrewManageScreen

/** Crew join destination. */
class CrewJoinDestination(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, back: NavBackStackEntry) {
        // Unlike the join-code destination, initialCode is left at the screen's default.
        CrewManageScreen(container = container, mode = "join", onBack = { nav.popBackStack() })
    }
}
