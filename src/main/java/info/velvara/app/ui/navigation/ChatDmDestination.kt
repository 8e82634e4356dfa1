/*
 * Opens chat on the direct-message thread named by the email argument.
 */
package info.velvara.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import info.velvara.app.di.AppContainer
import info.velvara.app.ui.chat.ChatScreen

/** Direct message destination; the crew id comes from the cached user when an `email` argument is present. */
class ChatDmDestination(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, back: NavBackStackEntry) {
        // The email only gates the lookup: without it, or without a cached user, crewId is null;
        // otherwise it is the cached user's joinedCrew, and the email itself becomes dmThreadId.
        ChatScreen(
            container = container,
            crewId = back.arguments?.getString("email")
                ?.let { container.auth.cachedUser()?.joinedCrew },
            dmThreadId = back.arguments?.getString("email"),
            onBack = { nav.popBackStack() },
            onOpenThread = { email -> nav.navigate(Routes.dm(email)) },
        )
    }
}
