package info.velvara.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import info.velvara.app.di.AppContainer
import info.velvara.app.ui.roster.RosterConnectScreen

/** Roster connect destination, passing the optional `platform` argument on to the screen. */
class RosterConnectDestination(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, back: NavBackStackEntry) {
        // Null when the entry has no arguments or no `platform` value; the screen then gets null
        // rather than a default.
        val platform = back.arguments?.getString("platform")
        // Choosing a platform pushes the platform route on top, so going back from it returns
        // here.
        RosterConnectScreen(
            container = container,
            platform = platform,
            onBack = { nav.popBackStack() },
            onConnectPlatform = { code -> nav.navigate(Routes.rosterPlatform(code)) },
        )
    }
}
