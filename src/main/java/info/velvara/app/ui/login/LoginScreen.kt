/*
 * Renders the email and password login form, starting with a call to SecureScreen and drawing its
 * fields, error banner and loading button from the state of a LoginViewModel built on the
 * container's auth service. Errors from the browser login arrive through the container's
 * browserAuthMessage flow. Each one is passed to the view model as an error and then cleared, so
 * it shows once. While email is paused, a warning banner appears, and the forgot-password and
 * register links are disabled and greyed, but login still works. The passkey and Google/Microsoft
 * buttons open the browser through CustomTabsHelper, and the demo link starts a session on
 * DemoData.
 */
package info.velvara.app.ui.login

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import info.velvara.app.di.AppContainer
import info.velvara.app.di.DemoData
import info.velvara.app.platform.browser.CustomTabsHelper
import info.velvara.app.ui.viewModelFactory
import info.velvara.app.ui.components.BannerTone
import info.velvara.app.ui.components.InlineBanner
import info.velvara.app.ui.components.OutlineButton
import info.velvara.app.ui.components.PrimaryButton
import info.velvara.app.ui.components.SecureScreen
import info.velvara.app.ui.components.TPasswordField
import info.velvara.app.ui.components.TTextField
import info.velvara.app.ui.theme.VelvaraTheme

/**
 * onForgot and onRegister are called only from their links, and each link's clickable is disabled
 * while state.emailPaused is true.
 */
@Composable
fun LoginScreen(
    container: AppContainer,
    onRegister: () -> Unit,
    onForgot: () -> Unit,
) {
    SecureScreen()
    // viewModel returns the stored instance for this owner on later recompositions, so the factory
    // lambda only runs when no LoginViewModel exists yet.
    val vm: LoginViewModel = viewModel(factory = viewModelFactory { LoginViewModel(container.auth) })
    val state by vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Password visibility is kept in remember rather than the view model, so it resets to hidden
    // whenever the screen leaves composition.
    var show by remember { mutableStateOf(false) }
    val browserAuthMessage by container.browserAuthMessage.collectAsStateWithLifecycle()

    // Toon een melding uit de browserlogin als fout en wis hem daarna.
    LaunchedEffect(browserAuthMessage) {
        // The effect restarts on every new value. When the message is cleared, the flow emits null
        // and restarts the effect, which then returns at once, so clearing does not loop.
        val message = browserAuthMessage ?: return@LaunchedEffect
        vm.showError(message)
        // Clearing the shared message after showing it means that reopening the screen reads null
        // and does not raise the same error again.
        container.setBrowserAuthMessage(null)
    }

    AuthLayout(title = "Welkom terug", subtitle = "fijn dat je er bent") {
        // When pauseMessage is null, the fixed Dutch fallback text is shown instead.
        if (state.emailPaused) {
            InlineBanner(
                message = state.pauseMessage
                    ?: "Registreren en wachtwoord vergeten zijn tijdelijk uit. Je kunt wel inloggen.",
                tone = BannerTone.WARNING,
            )
            Spacer(Modifier.height(14.dp))
        }

        // The field shows state.email and sends every edit to setEmail. The keyboard's Next action
        // moves toward the password field.
        TTextField(
            value = state.email,
            onValueChange = vm::setEmail,
            label = "E-mailadres",
            placeholder = "jij@school.nl",
            leadingIcon = Icons.Rounded.Email,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
        )
        Spacer(Modifier.height(12.dp))
        TPasswordField(
            value = state.password,
            onValueChange = vm::setPassword,
            visible = show,
            onToggleVisible = { show = !show },
        )

        // The spacer sits inside let, so when there is no error, no extra 12dp gap is left above
        // the button.
        state.error?.let {
            Spacer(Modifier.height(12.dp))
            InlineBanner(it, tone = BannerTone.ERROR)
        }
        Spacer(Modifier.height(18.dp))
        // submit reads the email and password already stored in the view model, because the button
        // passes no values itself.
        PrimaryButton(
            text = "Inloggen",
            onClick = vm::submit,
            loading = state.loading,
        )

        Row(
            Modifier.fillMaxWidth().padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Clicks are disabled while email is paused, and the link is greyed out like Registreren.
            Text(
                "Wachtwoord vergeten?",
                modifier = Modifier
                    .clickable(enabled = !state.emailPaused, onClick = onForgot)
                    .padding(vertical = 8.dp),
                color = if (state.emailPaused) VelvaraTheme.colors.inkFaint else VelvaraTheme.colors.accent,
                style = MaterialTheme.typography.labelLarge,
            )
            // Demo mode runs the app on local sample data, with no account or network.
            Text(
                "Demo bekijken",
                modifier = Modifier
                    .clickable { container.session.startDemo(DemoData.user()) }
                    .padding(vertical = 8.dp),
                color = VelvaraTheme.colors.inkSoft,
                style = MaterialTheme.typography.labelLarge,
            )
        }

        OrDivider()
        Spacer(Modifier.height(14.dp))
        // The passkey button opens a fixed login URL with CustomTabsHelper.open. The button below
        // calls CustomTabsHelper.login without a URL.
        OutlineButton(
            text = "Inloggen met passkey",
            icon = Icons.Rounded.Lock,
            onClick = {
                CustomTabsHelper.open(
                    context = context,
                    url = "https://login.example/login?mobile=1&passkey=1",
                )
            },
        )
        Spacer(Modifier.height(8.dp))
        OutlineButton(
            text = "Inloggen met Google of Microsoft",
            icon = Icons.Rounded.AccountCircle,
            onClick = { CustomTabsHelper.login(context) },
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Passkey is je tweede stap na je wachtwoord, maar werkt op de loginpagina ook direct. De browserlogin keert daarna terug in de app.",
            style = MaterialTheme.typography.bodySmall,
            color = VelvaraTheme.colors.inkFaint,
        )

        Spacer(Modifier.height(22.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
            Text(
                "Nog geen account? ",
                style = MaterialTheme.typography.bodyMedium,
                color = VelvaraTheme.colors.inkSoft,
            )
            // Uses the same colour rule as the forgot-password link, so both disabled links look
            // alike while email is paused.
            val registerInk = if (state.emailPaused) VelvaraTheme.colors.inkFaint
            else VelvaraTheme.colors.accent
            Text(
                "Registreren",
                modifier = Modifier
                    .clickable(enabled = !state.emailPaused, onClick = onRegister)
                    .padding(horizontal = 2.dp),
                style = MaterialTheme.typography.labelLarge,
                color = registerInk,
            )
        }
    }
}
