/*
 * Builds the alarm settings screen from the shared container. It adds callbacks that push the
 * roster-connect or profile destinations, and an outside refresh counter.
 */
package info.velvara.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import info.velvara.app.di.AppContainer
import info.velvara.app.ui.alarm.AlarmSettingsScreen

internal class AlarmSettingsRoute(
    private val container: AppContainer,
    private val nav: NavHostController,
    private val refreshTick: State<Int>,
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onRosterConnect = remember(nav) { { nav.navigate("roster-connect") } }
        val onProfile = remember(nav) { { nav.navigate("profile") } }
        // Reading refreshTick.value inside Content subscribes this composition to the State, so
        // each new tick recomposes and passes the screen the new count.
        AlarmSettingsScreen(
            container = container,
            onOpenRoster = onRosterConnect,
            onOpenProfile = onProfile,
            refreshTick = refreshTick.value,
        )
    }
}
