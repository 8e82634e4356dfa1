/*
 * Renders the password-reset request screen inside AuthLayout, with a back action, an email field,
 * optional success and error banners and a send button. It gets a LoginViewModel built from
 * container.auth and reads only the forgot-prefixed fields of its LoginUiState. Typing goes to
 * setForgotEmail and the button calls sendForgot. The resulting forgotMessage, forgotError and
 * forgotLoading values come back through the state flow and recompose the screen.
 */
package info.velvara.app.ui.login

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import info.velvara.app.di.AppContainer
import info.velvara.app.ui.viewModelFactory
import info.velvara.app.ui.components.BannerTone
import info.velvara.app.ui.components.PrimaryButton
import info.velvara.app.ui.components.InlineBanner
import info.velvara.app.ui.components.TTextField
import info.velvara.app.ui.components.SecureScreen
import info.velvara.app.ui.theme.VelvaraTheme

@Composable
fun ForgotScreen(container: AppContainer, onBack: () -> Unit) {
    SecureScreen()
    // The "forgot" key keeps this instance apart from any LoginViewModel requested with another
    // key or none in the same ViewModelStore owner. The factory runs only when no instance exists
    // yet under that key.
    val vm: LoginViewModel = viewModel(factory = viewModelFactory { LoginViewModel(container.auth) }, key = "forgot")
    // Collection pauses while the lifecycle is below STARTED, and s holds the latest state on each
    // recomposition.
    val s by vm.state.collectAsStateWithLifecycle()
    AuthLayout(title = "Wachtwoord vergeten", subtitle = "we sturen je een link", onBack = onBack) {
        Text("Vul je e-mailadres in. Als het bij ons bekend is, ontvang je een link om een nieuw wachtwoord te kiezen.",
            color = VelvaraTheme.colors.inkSoft, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(16.dp))
        TTextField(
            value = s.forgotEmail, onValueChange = vm::setForgotEmail,
            label = "E-mailadres", placeholder = "jij@school.nl", leadingIcon = Icons.Rounded.Email,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
        )
        // Each banner appears only when its text is non-null, so both can show at once, with
        // success above error.
        s.forgotMessage?.let { Spacer(Modifier.height(12.dp)); InlineBanner(it, tone = BannerTone.SUCCESS) }
        s.forgotError?.let { Spacer(Modifier.height(12.dp)); InlineBanner(it, tone = BannerTone.ERROR) }
        Spacer(Modifier.height(18.dp))
        PrimaryButton(text = "Stuur resetlink", onClick = vm::sendForgot, loading = s.forgotLoading)
        Spacer(Modifier.height(12.dp))
        Text("De resetlink opent in je browser. Daarna kun je hier weer inloggen.",
            color = VelvaraTheme.colors.inkFaint, style = MaterialTheme.typography.bodySmall)
    }
}
