/*
 * Destination for the Prikbord screen, wired like the DM list: a back callback that pops the stack
 * and a callback that navigates to the DM route for a chosen email.
 */
package info.velvara.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import info.velvara.app.di.AppContainer
import info.velvara.app.ui.prikbord.PrikbordScreen

internal class PrikbordRoute(
    private val container: AppContainer,
    private val nav: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Both callbacks are keyed on nav, so they are rebuilt only if the controller instance
        // changes.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        val onDm = remember(nav) { { email: String -> nav.navigate(Routes.dm(email)) } }
        PrikbordScreen(container, onBack, onDm)
    }
}
