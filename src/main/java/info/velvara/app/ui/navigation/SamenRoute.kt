/*
 * Destination for the Samen screen, which leads on to chat, DM, crew, profile, DM-list and
 * prikbord routes through remembered callbacks. The caller supplies two states: a refresh counter
 * this class only reads, and a segment value it reads and can clear. Because invoke reads both,
 * this destination recomposes whenever either one changes.
 */
package info.velvara.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import info.velvara.app.di.AppContainer
import info.velvara.app.ui.samen.SamenScreen

internal class SamenRoute(
    private val container: AppContainer,
    private val nav: NavHostController,
    private val refreshTick: State<Int>,
    private val samenSegment: MutableState<Int?>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Routes that need an id come from Routes helpers; the fixed ones below are literal route
        // strings, which must match destinations registered on the nav graph.
        val onChat = remember(nav) { { crewId: String -> nav.navigate(Routes.chat(crewId)) } }
        val onDm = remember(nav) { { email: String -> nav.navigate(Routes.dm(email)) } }
        val onCrewManage = remember(nav) { { nav.navigate("crew/manage") } }
        val onCrewCreate = remember(nav) { { nav.navigate("crew/create") } }
        val onCrewJoin = remember(nav) { { nav.navigate("crew/join") } }
        val onProfile = remember(nav) { { nav.navigate("profile") } }
        val onDms = remember(nav) { { nav.navigate("dms") } }
        val onPrikbord = remember(nav) { { nav.navigate("prikbord") } }
        val tick = refreshTick.value
        val segment = samenSegment.value
        // This remember has no key, so the lambda lasts for the whole composition; it writes null
        // into the shared segment state, which recomposes every reader of it.
        val onSegmentReset = remember { { samenSegment.value = null } }
        SamenScreen(
            container,
            onChat,
            onDm,
            onCrewManage,
            onCrewCreate,
            onCrewJoin,
            onProfile,
            onDms,
            onPrikbord,
            tick,
            segment,
            onSegmentReset,
        )
    }
}
