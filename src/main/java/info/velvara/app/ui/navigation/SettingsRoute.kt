/*
 * Builds the settings screen as a hub. Back pops the back stack, and every other callback pushes
 * one named destination such as profile, alarm or about onto the back stack. All callbacks are
 * remembered per nav controller, so the screen receives stable lambdas across recompositions.
 */
package info.velvara.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import info.velvara.app.di.AppContainer
import info.velvara.app.ui.settings.SettingsScreen

internal class SettingsRoute(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        val onProfile = remember(nav) { { nav.navigate("profile") } }
        val onNotifications = remember(nav) { { nav.navigate("notifications") } }
        // launchSingleTop keeps a second alarm entry off the stack when alarm is already on top,
        // for example after a repeated tap; the other destinations here push a new entry each
        // time.
        val onAlarm = remember(nav) { { nav.navigate("alarm") { launchSingleTop = true } } }
        val onRosterConnect = remember(nav) { { nav.navigate("roster-connect") } }
        val onFeitofabel = remember(nav) { { nav.navigate("feitofabel") } }
        val onHomework = remember(nav) { { nav.navigate("homework") } }
        val onActivity = remember(nav) { { nav.navigate("activity") } }
        val onBugReport = remember(nav) { { nav.navigate("bug-report") } }
        val onAbout = remember(nav) { { nav.navigate("about") } }
        SettingsScreen(
            container = container,
            onBack = onBack,
            onOpenProfile = onProfile,
            onOpenNotifications = onNotifications,
            onOpenAlarm = onAlarm,
            onOpenRoster = onRosterConnect,
            onOpenFof = onFeitofabel,
            onOpenHomework = onHomework,
            onOpenActivity = onActivity,
            onOpenBugReport = onBugReport,
            onOpenAbout = onAbout,
        )
    }
}
