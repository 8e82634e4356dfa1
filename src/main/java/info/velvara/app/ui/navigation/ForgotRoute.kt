/*
 * Wraps the password-reset screen as a navigation destination and gives it the shared container
 * and a back action that leaves this screen.
 */
package info.velvara.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import info.velvara.app.di.AppContainer
import info.velvara.app.ui.login.ForgotScreen

internal class ForgotRoute(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back pops only the top entry, so it returns to whichever screen opened this one.
        ForgotScreen(container = container, onBack = { nav.popBackStack() })
    }
}
