/*
 * Destination for the direct-message list: it renders DmListScreen with the container, a back
 * callback and a callback that opens one conversation.
 */
package info.velvara.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import info.velvara.app.di.AppContainer
import info.velvara.app.ui.chat.DmListScreen

internal class DmListRoute(
    private val container: AppContainer,
    private val nav: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        // Given an email, navigates to the route that Routes.dm builds from it; keyed on nav so
        // the reference stays stable across recompositions.
        val onDm = remember(nav) { { email: String -> nav.navigate(Routes.dm(email)) } }
        DmListScreen(container, onBack, onDm)
    }
}
