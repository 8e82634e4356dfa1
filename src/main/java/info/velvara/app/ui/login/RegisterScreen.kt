/*
 * Renders the signup form and, once signup succeeds, a confirmation view that replaces the form.
 * State comes from RegisterViewModel, and each field edit, suggestion choice and submit tap goes
 * back to that view model as a call. The view model then emits new state, which recomposes this
 * screen. Only the password-visibility toggle is held locally, and the onBack and onLogin
 * callbacks leave navigation to the caller.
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
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import info.velvara.app.di.AppContainer
import info.velvara.app.platform.browser.CustomTabsHelper
import info.velvara.app.ui.components.BannerTone
import info.velvara.app.ui.components.InlineBanner
import info.velvara.app.ui.components.PrimaryButton
import info.velvara.app.ui.components.SecureScreen
import info.velvara.app.ui.components.TPasswordField
import info.velvara.app.ui.components.TTextField
import info.velvara.app.ui.theme.VelvaraTheme
import info.velvara.app.ui.viewModelFactory

@Composable
fun RegisterScreen(container: AppContainer, onBack: () -> Unit, onLogin: () -> Unit) {
    SecureScreen()
    // The factory lambda runs only when no RegisterViewModel exists yet in the current
    // ViewModelStoreOwner, so one instance and its state outlive recompositions and configuration
    // changes, and container.auth is handed over once at creation.
    val vm = viewModel<RegisterViewModel>(
        factory = viewModelFactory { RegisterViewModel(container.auth) },
    )
    // Collection pauses while the lifecycle is below STARTED, and reading through the delegate
    // makes every access a snapshot read, so each new state recomposes what uses it.
    val ui by vm.state.collectAsStateWithLifecycle()
    // Plain remember, not rememberSaveable, so the password is hidden again after the activity is
    // recreated.
    var showPassword by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // Title and subtitle test the same successMessage condition as the early-return branch below,
    // so the header always matches the body that is shown.
    AuthLayout(
        title = if (ui.successMessage != null) "Check je e-mail" else "Maak je account",
        subtitle = if (ui.successMessage != null) "bijna klaar" else "in een minuut geregeld",
        onBack = onBack,
    ) {
        // A non-null successMessage switches to the confirmation view, whose button reuses the
        // same onLogin callback as the link at the bottom.
        ui.successMessage?.let {
            InlineBanner(it, tone = BannerTone.SUCCESS)
            Spacer(Modifier.height(12.dp))
            Text(
                text = "Open de link in je e-mail. Daarna kun je hier inloggen.",
                style = MaterialTheme.typography.bodyMedium,
                color = VelvaraTheme.colors.inkSoft,
            )
            Spacer(Modifier.height(18.dp))
            PrimaryButton("Naar inloggen", onClick = onLogin)
            Spacer(Modifier.height(10.dp))
            Text(
                "Geen mail? Kijk in je spamfolder of probeer opnieuw.",
                style = MaterialTheme.typography.bodySmall,
                color = VelvaraTheme.colors.inkFaint,
            )
            // Ends the AuthLayout content lambda here, so none of the form below is emitted under
            // the confirmation.
            return@AuthLayout
        }

        // A paused state both shows this warning and disables the submit button further down; a
        // null pauseMessage falls back to the fixed text.
        if (ui.emailPaused) {
            InlineBanner(ui.pauseMessage ?: "Registreren is tijdelijk uitgeschakeld.", tone = BannerTone.WARNING)
            Spacer(Modifier.height(14.dp))
        }

        // The fields are controlled: the shown text is whatever ui holds, so a keystroke appears
        // only after the view model setter has updated state.
        TTextField(
            value = ui.name,
            onValueChange = vm::setName,
            label = "Naam",
            placeholder = "Sanne de Vries",
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            leadingIcon = Icons.Rounded.Person,
        )
        Spacer(Modifier.height(12.dp))
        TTextField(
            value = ui.email,
            onValueChange = vm::setEmail,
            label = "E-mailadres",
            placeholder = "jij@school.nl",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
            leadingIcon = Icons.Rounded.Email,
        )
        Spacer(Modifier.height(12.dp))
        // Tapping the toggle flips the local flag, which switches the field between hidden and
        // visible text without touching the view model.
        TPasswordField(
            value = ui.password,
            onValueChange = vm::setPassword,
            visible = showPassword,
            onToggleVisible = { showPassword = !showPassword },
            label = "Wachtwoord (minimaal 8 tekens)",
        )

        // Error and suggestion are checked separately, so both banners can show at once, with the
        // error first.
        ui.error?.let {
            Spacer(Modifier.height(12.dp))
            InlineBanner(it, tone = BannerTone.ERROR)
        }
        // Both the accept action and the dismiss link only call the view model; this block stays
        // on screen for as long as suggestion in the emitted state is non-null.
        ui.suggestion?.let { suggestion ->
            Spacer(Modifier.height(10.dp))
            InlineBanner(
                message = "Bedoelde je $suggestion?",
                tone = BannerTone.WARNING,
                actionLabel = "Ja, gebruik dit adres",
                onAction = vm::acceptSuggestion,
            )
            Text(
                text = "Nee, pas mijn e-mailadres aan",
                color = VelvaraTheme.colors.accent,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier
                    .clickable(onClick = vm::dismissSuggestion)
                    .padding(vertical = 8.dp),
            )
        }

        Spacer(Modifier.height(18.dp))
        // This button always passes confirmedEmail = false to submit, and it is disabled only
        // while emailPaused is true.
        PrimaryButton(
            text = "Account aanmaken",
            onClick = { vm.submit(confirmedEmail = false) },
            loading = ui.loading,
            enabled = !ui.emailPaused,
        )

        Spacer(Modifier.height(12.dp))
        Text(
            "Door te registreren ga je akkoord met de voorwaarden en het privacybeleid.",
            style = MaterialTheme.typography.bodySmall,
            color = VelvaraTheme.colors.inkFaint,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        // Uses the context read from LocalContext during composition to open the relative path
        // "/voorwaarden" through CustomTabsHelper.openPath.
        Text(
            text = "Voorwaarden en privacy",
            color = VelvaraTheme.colors.accent,
            style = MaterialTheme.typography.labelSmall,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { CustomTabsHelper.openPath(context, "/voorwaarden") }
                .padding(vertical = 8.dp),
        )
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Al een account? ",
                style = MaterialTheme.typography.bodyMedium,
                color = VelvaraTheme.colors.inkSoft,
            )
            Text(
                text = "Inloggen",
                color = VelvaraTheme.colors.accent,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier
                    .clickable(onClick = onLogin)
                    .padding(2.dp),
            )
        }
    }
}
