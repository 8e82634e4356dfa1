/*
 * Builds the pack screen from the shared container. The screen's close action pops the back stack,
 * and its roster action pushes the roster-connect destination on top of the pack screen.
 */
package info.velvara.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import info.velvara.app.di.AppContainer
import info.velvara.app.ui.pack.PackScreen

internal class PackRoute(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        // Both callbacks are keyed on nav, so they are rebuilt only when a different controller is
        // passed in.
        val onRosterConnect = remember(nav) { { nav.navigate("roster-connect") } }
        PackScreen(
            container = container,
            onClose = onBack,
            onOpenRoster = onRosterConnect,
        )
    }
}
