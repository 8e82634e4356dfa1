/*
 * Builds the activity screen for the navigation graph. It gives the screen the shared container, a
 * back callback that pops the back stack, and an action callback that turns string keys into
 * navigation calls, tab switches through openTab, or a path opened with CustomTabsHelper.
 */
package info.velvara.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import info.velvara.app.di.AppContainer
import info.velvara.app.platform.browser.CustomTabsHelper
import info.velvara.app.ui.activity.ActivityScreen

internal class ActivityRoute(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Each callback is remembered per nav controller, so the screen gets the same lambda
        // across recompositions and a new one only if nav changes.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        // Maps an activity item's action key to its destination; unknown keys are ignored.
        val onAction = remember(nav) { { key: String ->
            when (key) {
                "school-verify" ->
                    CustomTabsHelper.openPath(nav.context, "/dashboard?panel=account")
                "roster-connect" -> nav.navigate("roster-connect")
                "open-settings" -> nav.navigate("settings")
                "open-lesson-change" -> openTab(nav, "schedule")
                "open-bike" -> openTab(nav, "samen")
            }
            // An explicit Unit makes the lambda return Unit whichever branch matched, or when none
            // did.
            Unit
        } }
        ActivityScreen(
            container = container,
            onBack = onBack,
            onAction = onAction,
        )
    }
}
