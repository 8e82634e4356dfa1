/*
 * Opens the crew screen in join mode with the code argument prefilled; back pops this entry.
 */
package info.velvara.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import info.velvara.app.di.AppContainer
import info.velvara.app.ui.crew.CrewManageScreen

/** Crew join destination with a prefilled join code from the `code` argument. */
class CrewJoinCodeDestination(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, back: NavBackStackEntry) {
        // A missing code becomes an empty string, so the screen always receives a non-null initial
        // code.
        val code = back.arguments?.getString("code").orEmpty()
        CrewManageScreen(container = container, mode = "join", initialCode = code, onBack = { nav.popBackStack() })
    }
}
