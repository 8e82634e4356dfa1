/*
 * Shows the crew chat with no direct-message thread and routes its back and thread actions through
 * the navigation controller.
 */
package info.velvara.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import info.velvara.app.di.AppContainer
import info.velvara.app.ui.chat.ChatScreen

/** Crew chat destination, keyed by the `crewId` argument. */
class ChatCrewDestination(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, back: NavBackStackEntry) {
        // A missing crewId passes null; opening a thread pushes the dm route for that email above
        // this entry.
        ChatScreen(
            container = container,
            crewId = back.arguments?.getString("crewId"),
            dmThreadId = null,
            onBack = { nav.popBackStack() },
            onOpenThread = { email -> nav.navigate(Routes.dm(email)) },
        )
    }
}
