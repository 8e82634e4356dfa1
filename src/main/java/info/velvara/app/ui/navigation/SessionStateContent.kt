package info.velvara.app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import info.velvara.app.data.auth.SessionState
import info.velvara.app.di.AppContainer
import info.velvara.app.ui.login.MfaScreen

/** Toon login, MFA of de hoofdapp op basis van de sessie-status. */
@Composable
fun SessionStateContent(
    container: AppContainer,
    sessionState: State<SessionState>,
) {
    // This when is exhaustive over SessionState, so a new state needs a screen here before it
    // compiles.
    when (sessionState.value) {
        // Splash zolang de sessie nog niet bekend is.
        SessionState.Loading -> SplashScreen()
        SessionState.LoggedOut -> AuthNavigation(container)
        // MFA nog nodig — eigen verificatie-scherm. Annuleren wist de sessie en keert terug naar login.
        SessionState.MfaRequired -> MfaScreen(
            container = container,
            onCancel = { container.auth.clearLocalSession(); container.session.setLoggedOut() },
        )
        is SessionState.LoggedIn -> MainNavigation(container)
    }
}
