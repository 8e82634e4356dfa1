/*
 * Builds the profile screen from the shared container. Back pops the back stack, and the settings
 * callback pushes the settings destination.
 */
package info.velvara.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import info.velvara.app.di.AppContainer
import info.velvara.app.ui.profile.ProfileScreen

internal class ProfileRoute(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        // Settings is pushed, not popped to, so going back from there returns to this profile
        // entry.
        val onSettings = remember(nav) { { nav.navigate("settings") } }
        ProfileScreen(
            container = container,
            onBack = onBack,
            onOpenSettings = onSettings,
        )
    }
}
