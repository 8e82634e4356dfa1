/*
 * Navigation destination for the bug report screen, which gets the whole container plus a back
 * callback that pops the back stack.
 */
package info.velvara.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import info.velvara.app.di.AppContainer
import info.velvara.app.ui.settings.BugReportScreen

internal class BugReportRoute(
    private val container: AppContainer,
    private val nav: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Remembered per controller, so recomposition does not hand BugReportScreen a new lambda
        // each time.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        BugReportScreen(container, onBack)
    }
}
