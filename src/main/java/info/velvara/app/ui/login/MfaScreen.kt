/*
 * Renders the second sign-in step from a single MfaViewModel, whose state flow sets the prompt,
 * field, error banner, loading flags and passkey section. Taps and typing go straight to
 * view-model methods, and the screen only reads the resulting state back. When the state carries a
 * handoff URL, the screen opens it in a Custom Tab and then asks the view model to clear it. The
 * back arrow and the system back both call onCancel, so the caller decides where cancelling leads.
 */
package info.velvara.app.ui.login

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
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
import info.velvara.app.ui.viewModelFactory
import info.velvara.app.ui.components.BannerTone
import info.velvara.app.ui.components.InlineBanner
import info.velvara.app.ui.components.OutlineButton
import info.velvara.app.ui.components.PrimaryButton
import info.velvara.app.ui.components.IconPill
import info.velvara.app.ui.components.SecureScreen
import info.velvara.app.ui.components.TTextField
import info.velvara.app.ui.theme.VelvaraTheme
import java.util.UUID

/**
 * Tweede stap: de 6-cijferige code uit de authenticator-app (of een backupcode),
 * met een passkey of de browser als alternatieve routes.
 */
@Composable
fun MfaScreen(container: AppContainer, onCancel: () -> Unit) {
    SecureScreen()
    // System back cancels like the arrow; without it back closed the app with the sign-in half done.
    BackHandler(onBack = onCancel)

    // The factory runs only when no MfaViewModel exists yet for this key, so the entered code
    // and flags survive recomposition. The key is saved with this screen and dropped when it
    // closes, so each new second-factor step starts empty.
    val key = rememberSaveable { UUID.randomUUID().toString() }
    val vm = viewModel<MfaViewModel>(key = key, factory = viewModelFactory { MfaViewModel(container.auth) })
    // Collection pauses while the lifecycle is below STARTED, so changes made while the app is in
    // the background appear on resume.
    val state by vm.state.collectAsStateWithLifecycle()

    // Zodra er een handoff-URL in de state staat, opent de app die in een
    // Custom Tab en wist hem daarna weer uit de UI-state.
    val context = LocalContext.current
    // Keyed on the URL itself, so the effect runs again only when the value changes, not on every
    // recomposition.
    LaunchedEffect(state.handoffUrl) {
        // Null means there is nothing to hand off. This is the case on first composition and right
        // after the URL has been cleared.
        val url = state.handoffUrl ?: return@LaunchedEffect
        CustomTabsHelper.open(context, url)
        // The state lives in the view model and outlives configuration changes. If the URL stayed
        // set, the effect would run again whenever the screen is rebuilt, for example after
        // rotation, and reopen the tab.
        vm.clearHandoff()
    }

    AuthLayout(title = "Tweestapsverificatie", subtitle = "nog één stap", onBack = onCancel) {
        Text(
            text = if (state.backupMode) {
                "Vul een van je backupcodes in."
            } else {
                "Vul de 6-cijferige code uit je authenticator-app in."
            },
            color = VelvaraTheme.colors.inkSoft,
            style = MaterialTheme.typography.bodyMedium,
        )

        Spacer(Modifier.height(16.dp))

        // The keyboard follows the mode: NumberPassword for the six-digit authenticator code, and
        // Text for backup codes, which contain letters as in the placeholder.
        TTextField(
            value = state.code,
            onValueChange = vm::setCode,
            label = if (state.backupMode) "Backupcode" else "Code",
            placeholder = if (state.backupMode) "A1B2C3D4" else "123456",
            leadingIcon = Icons.Rounded.Lock,
            keyboardOptions = KeyboardOptions(
                keyboardType = if (state.backupMode) KeyboardType.Text else KeyboardType.NumberPassword,
                imeAction = ImeAction.Done,
            ),
        )

        // The spacer sits inside the let, so no gap is left when there is no error.
        state.error?.let {
            Spacer(Modifier.height(12.dp))
            InlineBanner(it, tone = BannerTone.ERROR)
        }

        Spacer(Modifier.height(18.dp))
        PrimaryButton(
            text = "Verifiëren",
            onClick = vm::verify,
            loading = state.loading,
        )

        // The whole passkey block, including its hint text, appears only when the state reports
        // passkeys.
        if (state.hasPasskeys) {
            Spacer(Modifier.height(10.dp))
            // The button is disabled while a passkey start is in progress, so repeated taps cannot
            // launch a second browser round trip.
            OutlineButton(
                text = if (state.passkeyLoading) "Passkey openen…" else "Gebruik passkey",
                onClick = vm::startPasskey,
                enabled = !state.passkeyLoading,
                icon = Icons.Rounded.Lock,
            )
            Text(
                text = "Je gaat kort naar de browser om je passkey te bevestigen. Daarna kom je terug in de app.",
                modifier = Modifier.padding(top = 6.dp),
                color = VelvaraTheme.colors.inkFaint,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Spacer(Modifier.height(10.dp))
        // The padding comes after clickable, so the 10 dp above and below the text are part of the
        // full-width tap target.
        Text(
            text = if (state.backupMode) "Gebruik in plaats daarvan mijn authenticator"
            else "Geen toegang? Gebruik een backupcode",
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = vm::toggleBackup)
                .padding(vertical = 10.dp),
            color = VelvaraTheme.colors.accent,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelLarge,
        )

        Spacer(Modifier.height(12.dp))
        // remember(context) keeps one lambda instance across recompositions and rebuilds it only
        // when the context changes. This route bypasses the view model entirely.
        val onBrowserLogin = remember(context) { { CustomTabsHelper.login(context) } }
        OutlineButton(text = "Log in via de browser", onClick = onBrowserLogin)

        Spacer(Modifier.height(16.dp))
        IconPill(
            icon = Icons.Rounded.Lock,
            text = "Je sessie is beveiligd",
            onClick = { },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
