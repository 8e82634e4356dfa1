/*
 * Shows FeitOfFabelScreen with the container and a back action; no back stack arguments are read.
 */
package info.velvara.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import info.velvara.app.di.AppContainer
import info.velvara.app.ui.fof.FeitOfFabelScreen

/** Feit of fabel (fact or fiction) destination. */
class FeitOfFabelDestination(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, back: NavBackStackEntry) {
        // Popping returns to whatever entry was below this one on the back stack.
        FeitOfFabelScreen(container = container, onBack = { nav.popBackStack() })
    }
}
