/*
 * Builds a text button that starts a logout in the given coroutine scope and drives two shared
 * flags: loggingOut is raised before the call and cleared after it, and confirmLogout is cleared
 * too, even if logout throws.
 */
package info.velvara.app.ui.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import info.velvara.app.di.AppContainer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Bevestigingsknop voor uitloggen; roept [AppContainer.logout] aan en sluit daarna de bevestiging. */
internal class SettingsLogoutButton(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val loggingOut: MutableState<Boolean>,
    private val confirmLogout: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The lambda is remembered per scope and container; the MutableState objects it captures
        // are not keys.
        val request: () -> Unit = remember(scope, container) {
            {
                loggingOut.value = true
                scope.launch {
                    // Fouten bij uitloggen worden genegeerd; de status wordt altijd teruggezet.
                    runCatching { container.logout() }
                    loggingOut.value = false
                    confirmLogout.value = false
                }
            }
        }
        // While loggingOut is true the button is disabled, so a second tap cannot launch another
        // logout.
        TextButton(onClick = request, enabled = !loggingOut.value) {
            Text("Uitloggen")
        }
    }
}
