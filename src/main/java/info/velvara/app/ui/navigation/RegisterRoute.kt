/*
 * Wraps the registration screen as a navigation destination with two exits: back pops one entry,
 * and the login link unwinds the stack to login.
 */
package info.velvara.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import info.velvara.app.di.AppContainer
import info.velvara.app.ui.login.RegisterScreen

internal class RegisterRoute(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        RegisterScreen(
            container = container,
            onBack = { nav.popBackStack() },
            onLogin = { nav.popBackStack("login", false) },
        )
    }
}
