/*
 * Destination for the schedule screen, passing it the container, four navigation callbacks and the
 * current refresh counter. Unlike the other routes, this class does not implement the composable
 * function type, but its operator invoke still lets callers use it like a function.
 */
package info.velvara.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import info.velvara.app.di.AppContainer
import info.velvara.app.ui.schedule.ScheduleScreen

internal class ScheduleRoute(
    private val container: AppContainer,
    private val nav: NavHostController,
    private val refreshTick: State<Int>,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onProfile = remember(nav) { { nav.navigate("profile") } }
        val onRosterConnect = remember(nav) { { nav.navigate("roster-connect") } }
        // Goes through openTab with the controller instead of calling navigate directly like the
        // other callbacks.
        val onAlarm = remember(nav) { { openTab(nav, "alarm") } }
        val onHomework = remember(nav) { { nav.navigate("homework") } }
        ScheduleScreen(container, onProfile, onRosterConnect, onAlarm, onHomework, refreshTick.value)
    }
}
