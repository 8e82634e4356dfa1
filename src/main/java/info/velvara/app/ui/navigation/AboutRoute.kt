/*
 * Turns the About screen into a navigation destination: each time the host invokes it, it passes
 * AboutScreen a callback that pops the back stack and one that runs an update check on the
 * container.
 */
package info.velvara.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import info.velvara.app.di.AppContainer
import info.velvara.app.ui.settings.AboutScreen

internal class AboutRoute(
    private val nav: NavHostController,
    private val container: AppContainer,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keyed on nav, so AboutScreen gets the same lambda on every recomposition unless the
        // controller changes.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        // Manual update check triggered from the About screen.
        val onCheckUpdates: () -> Unit = remember(container) { { container.updates.check(true) } }
        AboutScreen(onBack, onCheckUpdates)
    }
}
