/*
 * Shows the crew screen in create mode, with no argument read from the back stack entry; back pops
 * this entry.
 */
package info.velvara.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import info.velvara.app.di.AppContainer
import info.velvara.app.ui.crew.CrewManageScreen

/** Crew creation destination. */
class CrewCreateDestination(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, back: NavBackStackEntry) {
        // No initial code is passed, so the screen gets its default for it.
        CrewManageScreen(container = container, mode = "create", onBack = { nav.popBackStack() })
    }
}
