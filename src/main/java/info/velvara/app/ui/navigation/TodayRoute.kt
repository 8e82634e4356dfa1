/*
 * Wraps the Today dashboard as a navigation destination and maps each of its shortcut callbacks to
 * a route. Shortcuts to schedule, samen and alarm go through openTab, and the rest push a plain
 * route onto the stack. The caller holds a refresh counter, which is read here and passed down as
 * a plain Int.
 */
package info.velvara.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import info.velvara.app.di.AppContainer
import info.velvara.app.ui.today.TodayScreen

internal class TodayRoute(
    private val container: AppContainer,
    private val nav: NavHostController,
    private val refreshTick: State<Int>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        TodayScreen(
            container = container,
            onOpenSchedule = { nav.openTab("schedule") },
            onOpenCrew = { nav.openTab("samen") },
            onOpenPack = { nav.navigate("pack") },
            onOpenHomework = { nav.navigate("homework") },
            onOpenActivity = { nav.navigate("activity") },
            onOpenProfile = { nav.navigate("profile") },
            onOpenNotifications = { nav.navigate("notifications") },
            onOpenFeitofabel = { nav.navigate("feitofabel") },
            onOpenRoster = { nav.navigate("roster-connect") },
            onManageCrew = { nav.navigate("crew/manage") },
            onOpenAlarm = { nav.openTab("alarm") },
            refreshTick = refreshTick.value,
        )
    }
}
