/*
 * Builds the homework screen from the shared container, with a single back callback that pops the
 * navigation back stack.
 */
package info.velvara.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import info.velvara.app.di.AppContainer
import info.velvara.app.ui.homework.HomeworkScreen

internal class HomeworkRoute(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Remembered against nav, so HomeworkScreen keeps one lambda instance across
        // recompositions.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        HomeworkScreen(
            container = container,
            onBack = onBack,
        )
    }
}
