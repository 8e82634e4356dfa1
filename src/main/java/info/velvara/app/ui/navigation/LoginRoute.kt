/*
 * Wraps the login screen as a navigation destination and turns its two link callbacks into pushes
 * of the register and forgot-password routes.
 */
package info.velvara.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import info.velvara.app.di.AppContainer
import info.velvara.app.ui.login.LoginScreen

internal class LoginRoute(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Both links push a new entry and keep login beneath it, so the pushed screens can pop
        // back here.
        LoginScreen(
            container = container,
            onRegister = { nav.navigate("register") },
            onForgot = { nav.navigate("forgot") },
        )
    }
}
