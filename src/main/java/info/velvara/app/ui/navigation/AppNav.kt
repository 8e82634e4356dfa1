/*
 * Builds the app's root composable tree and its two navigation graphs. VelvaraRoot collects
 * preferences and session state, bootstraps the container once, and starts per-session setup in
 * the app scope whenever a signed-in email appears. It then themes the window and hands the
 * session State to SessionStateContent, with UpdateHost layered on top. MainNavigation hosts the
 * tab and detail destinations on one controller. It keeps the chat badge and tab refresh tick in
 * step with navigation, consumes pending deep links, and routes tab switches through openTab so
 * each tab's back stack state is saved and restored.
 */
package info.velvara.app.ui.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import info.velvara.app.data.auth.SessionState
import info.velvara.app.di.AppContainer
import info.velvara.app.domain.model.UserPreferences
import info.velvara.app.ui.components.VelvaraBottomBar
import info.velvara.app.ui.components.findActivity
import info.velvara.app.ui.theme.VelvaraTheme
import info.velvara.app.ui.theme.anton
import info.velvara.app.ui.update.UpdateHost
import kotlinx.coroutines.launch

@Composable
fun VelvaraRoot(container: AppContainer) {
    // The default UserPreferences lets the theme draw before the settings flow emits its first
    // value.
    val prefs by container.settings.preferences.collectAsStateWithLifecycle(initialValue = UserPreferences())
    // The State object itself is kept because SessionStateContent receives it, while the delegated
    // session below is read only for the email.
    val sessionState = container.sessionState.collectAsStateWithLifecycle()
    val session by sessionState

    // Keyed on Unit, so bootstrap runs once each time VelvaraRoot enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { container.bootstrap() }
    // Once someone is signed in, run the per-session setup in the app scope.
    val sessionEmail = (session as? SessionState.LoggedIn)?.user?.email
    // Keyed on the email, so setup runs again only when the signed-in address changes. A null
    // email launches nothing, and launching in appScope keeps the setup running when this effect
    // is cancelled.
    LaunchedEffect(sessionEmail) {
        if (sessionEmail != null) container.appScope.launch { loggedInSetup(container) }
    }

    VelvaraTheme(themeMode = prefs.themeMode, palette = prefs.palette) {
        // Called inside the theme so VelvaraTheme.colors.dark reflects the chosen theme mode and
        // palette.
        ConfigureSystemBars(dark = VelvaraTheme.colors.dark)
        Surface(modifier = Modifier.fillMaxSize(), color = VelvaraTheme.colors.paper) {
            // Splash while the stored session is checked (so login doesn't flash), then login,
            // the second factor or the main app.
            SessionStateContent(container, sessionState)
        }
        // Drawn after the surface, so it sits above auth, splash and the main screens.
        UpdateHost(container)
    }
}

/** Makes the status/navigation bars follow the user's theme instead of staying light. */
@Composable
private fun ConfigureSystemBars(dark: Boolean) {
    val view = LocalView.current
    val context = view.context
    // Without an activity behind the view, the bars are left unchanged.
    val activity = context.findActivity() ?: return
    val controller = WindowCompat.getInsetsController(activity.window, view)
    // A light appearance means dark bar icons, so a dark theme sets false and gets light icons.
    controller.isAppearanceLightStatusBars = !dark
    controller.isAppearanceLightNavigationBars = !dark
}

@Composable
internal fun SplashScreen() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(VelvaraTheme.colors.paper)
            .statusBarsPadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This weighted spacer and the one at the end split the free height equally, which centres
        // the disc, title and spinner vertically.
        Spacer(Modifier.weight(1f))
        // Brand disc: the bare "T" lettermark in uppercase Anton on the themed accent.
        Box(
            modifier = Modifier
                .background(VelvaraTheme.colors.accent, CircleShape)
                .padding(horizontal = 30.dp, vertical = 22.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "T",
                color = VelvaraTheme.colors.onAccent,
                fontSize = 64.sp,
                fontFamily = anton,
            )
        }
        Spacer(Modifier.height(16.dp))
        Text("Velvara.info", style = MaterialTheme.typography.headlineLarge, color = VelvaraTheme.colors.ink)
        Spacer(Modifier.height(24.dp))
        CircularProgressIndicator(modifier = Modifier.height(22.dp),
            color = VelvaraTheme.colors.accent, strokeWidth = 2.dp)
        Spacer(Modifier.weight(1f))
    }
}

@Composable
internal fun AuthNavigation(container: AppContainer) {
    // This controller is separate from MainNavigation's, so the auth back stack never mixes with
    // the main app's.
    val nav = rememberNavController()
    NavHost(navController = nav, startDestination = "login") {
        // Each route object is built from the container and controller, then invoked with the
        // destination's scope and back stack entry.
        composable("login") { LoginRoute(container, nav)(this, it) }
        composable("register") { RegisterRoute(container, nav)(this, it) }
        composable("forgot") { ForgotRoute(container, nav)(this, it) }
    }
}

@Composable
internal fun MainNavigation(container: AppContainer) {
    val nav = rememberNavController()
    val backStack by nav.currentBackStackEntryAsState()
    // Null until the graph has a current entry, and then showBottomBar is false.
    val route = backStack?.destination?.route
    // Refresh counter handed to the tab screens.
    val refreshTick = container.refreshTick.collectAsStateWithLifecycle()
    // Deep-link target waiting to be opened.
    val pendingDeepLink by container.pendingDeepLink.collectAsStateWithLifecycle()

    // Carries a SamenU segment from a deep link into the samen screen.
    val samenInitialSegment = remember { mutableStateOf<Int?>(null) }
    // Chat badge on the SamenU tab.
    val chatUnread by container.chatBadge.collectAsStateWithLifecycle()

    // Opening the SamenU tab or any chat counts as seeing the chat, so the badge is cleared.
    LaunchedEffect(route) {
        when {
            route == "samen" -> container.clearChatBadge()
            // Matches "chat/{crewId}" routes only; "dm/{email}" and "dms" do not start with
            // "chat", so direct messages leave the badge alone.
            route?.startsWith("chat") == true -> container.clearChatBadge()
        }
    }

    // The bottom bar appears only on the tab destinations, not on detail screens.
    val tabs = setOf("today", "schedule", "samen", "alarm")
    // Coming back to a tab from another screen raises the refresh tick before the tab shows again,
    // so the tab reloads what was changed there.
    DisposableEffect(nav) {
        // Local to the effect and null at first, so the initial arrival at "today" does not
        // refresh. For example, today → settings → today refreshes on return because "settings" is
        // not a tab, while schedule → today does not.
        var previous: String? = null
        val listener = NavController.OnDestinationChangedListener { _, destination, _ ->
            if (destination.route in tabs && previous != null && previous !in tabs) container.refreshTabs()
            previous = destination.route
        }
        nav.addOnDestinationChangedListener(listener)
        // Removing the listener keeps the controller from calling into a disposed composition.
        onDispose { nav.removeOnDestinationChangedListener(listener) }
    }

    LaunchedEffect(pendingDeepLink) {
        // A null target ends the effect, so it does nothing until a link is pending.
        val target = pendingDeepLink ?: return@LaunchedEffect
        // Consumed before navigating, so the same target is not handled twice.
        container.consumePendingDeepLink()
        when {
            target in setOf("today", "schedule", "alarm") -> openTab(nav, target)
            target.startsWith("samen") -> {
                // A "segment=" parameter picks the SamenU sub-segment to open.
                target.substringAfter("segment=", "").toIntOrNull()?.let { samenInitialSegment.value = it }
                openTab(nav, "samen")
            }
            // Pushed directly so it matches "crew/join/{code}" and stacks on the current screen
            // instead of switching tabs.
            target.startsWith("crew/join/") -> nav.navigate(target)
            else -> openTab(nav, "today")
        }
    }

    val showBottomBar = route in tabs

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        bottomBar = {
            if (showBottomBar) {
                // Tapping the SamenU tab clears the badge at once, before the route-change effect
                // sees "samen".
                VelvaraBottomBar(
                    currentRoute = route,
                    chatBadge = chatUnread,
                    onNavigate = { target ->
                        if (target == "samen") container.clearChatBadge()
                        openTab(nav, target)
                    },
                )
            }
        },
        containerColor = VelvaraTheme.colors.paper,
        // No insets are applied here; they are left to the screens.
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { inner ->
        Box(modifier = Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.TopStart) {
            // "today" is also openTab's fallback when the graph's start destination has no route.
            NavHost(navController = nav, startDestination = "today", modifier = Modifier.fillMaxSize()) {
                composable("today") { TodayRoute(container, nav, refreshTick)(this, it) }
                composable("schedule") { ScheduleRoute(container, nav, refreshTick)(this, it) }
                composable("samen") { SamenRoute(container, nav, refreshTick, samenInitialSegment)(this, it) }
                composable("alarm") { AlarmSettingsRoute(container, nav, refreshTick).Content(this, it) }
                composable("pack") { PackRoute(container, nav).Content(this, it) }
                composable("homework") { HomeworkRoute(container, nav).Content(this, it) }
                composable("activity") { ActivityRoute(container, nav).Content(this, it) }
                composable("profile") { ProfileRoute(container, nav).Content(this, it) }
                composable("settings") { SettingsRoute(container, nav).Content(this, it) }
                composable("notifications") { NotificationsRoute(container, nav)(this, it) }
                composable("roster-connect") { RosterConnectRoute(container, nav)(this, it) }
                // The braced segments are route arguments that the destinations read from their
                // back stack entry.
                composable("roster-platform/{platform}") { RosterConnectDestination(container, nav)(this, it) }
                composable("feitofabel") { FeitOfFabelDestination(container, nav)(this, it) }
                composable("crew/manage") { CrewManageDestination(container, nav)(this, it) }
                composable("crew/create") { CrewCreateDestination(container, nav)(this, it) }
                composable("crew/join") { CrewJoinDestination(container, nav)(this, it) }
                composable("crew/join/{code}") { CrewJoinCodeDestination(container, nav)(this, it) }
                composable("chat/{crewId}") { ChatCrewDestination(container, nav)(this, it) }
                composable("dm/{email}") { ChatDmDestination(container, nav)(this, it) }
                composable("dms") { DmListRoute(container, nav)(this, it) }
                composable("prikbord") { PrikbordRoute(container, nav)(this, it) }
                composable("bug-report") { BugReportRoute(container, nav)(this, it) }
                composable("about") { AboutRoute(nav, container)(this, it) }
            }
            // Opaque strip over the status-bar area only, so scrolled content
            // doesn't show through beneath the status bar.
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .height(WindowInsets.statusBars.asPaddingValues().calculateTopPadding())
                    .background(VelvaraTheme.colors.paper),
            )
        }
    }
}

/**
 * Switches tabs the way a bottom bar does: it pops back to the start tab, reuses an existing top
 * entry and restores saved tab state. For example, going from "today" to "schedule" pops to
 * "today" while saving state and restores any saved "schedule" stack. Going back to "today"
 * (isStart) neither saves nor restores, so the start tab is not stacked twice.
 */
internal fun openTab(nav: NavController, route: String) {
    val start = nav.graph.findStartDestination().route ?: "today"
    val isStart = route == start
    nav.navigate(route) {
        // Saving is skipped when the target is the start destination itself, so its state is not
        // stored for a later restore.
        popUpTo(start) { saveState = !isStart }
        launchSingleTop = true
        restoreState = !isStart
    }
}

/** [openTab] for the tab screens' adapters, e.g. `nav.openTab("schedule")`. */
@JvmName("openTabOf")
fun NavController.openTab(route: String) = openTab(this, route)
