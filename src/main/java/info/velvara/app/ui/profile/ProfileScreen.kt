/*
 * Builds the profile screen. A ViewModel, built from the container's dependencies, supplies state
 * that a lazy column renders as a fixed order of sections, most of them given both the ViewModel
 * and the current state. An image chosen in the gallery picker goes to pickerUpload in a
 * coroutine. Logout passes through a confirmation dialog whose two flag holders are shared with
 * the logout button item and with logoutAndReset.
 */
package info.velvara.app.ui.profile

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import info.velvara.app.di.AppContainer
import info.velvara.app.ui.theme.VelvaraTheme
import info.velvara.app.ui.viewModelFactory
import kotlinx.coroutines.launch

/**
 * Profiel: kopregel, eventuele melding, profielfoto, gegevens en voorkeuren,
 * contact en uitloggen (met bevestiging).
 */
@Composable
fun ProfileScreen(container: AppContainer, onBack: () -> Unit, onOpenSettings: () -> Unit) {
    // The factory lambda only runs when no ViewModel exists yet for this owner, so recompositions
    // reuse the same instance and its state.
    val vm: ProfileViewModel = viewModel(
        factory = viewModelFactory {
            ProfileViewModel(
                auth = container.auth,
                users = container.users,
                bike = container.bike,
                appContext = container.appContext,
            )
        },
    )
    // Collection pauses while the lifecycle is below STARTED. Each new state value recomposes the
    // whole list.
    val state by vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Uitlog-bevestiging. Annuleren sluit alleen; bevestigen logt uit. Tijdens het uitloggen
    // zijn de knoppen uitgeschakeld en sluit het venster niet (een dubbeltik mag geen tweede logout sturen).
    val confirmLogoutState = remember { mutableStateOf(false) }
    // The holders themselves are kept, not just the delegated values, so they can be passed to
    // LogoutButtonItem and logoutAndReset, which can then write them from outside this function.
    val loggingOutState = remember { mutableStateOf(false) }
    var confirmLogout by confirmLogoutState
    var loggingOut by loggingOutState

    // Profielfoto uit de galerij: de gekozen URI wordt hierna in een coroutine verwerkt.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch {
            // The picker returns null when the user cancels, so nothing is launched then. The
            // remembered scope is cancelled when this screen leaves composition, and an unfinished
            // upload is cancelled with it.
            pickerUpload(vm, context, uri)
        }
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(VelvaraTheme.colors.paper)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { ProfileHeader(onBack = onBack, onOpenSettings = onOpenSettings) }
        // The banner item exists only while state.notice is non-null, so without a notice the list
        // has one item fewer.
        state.notice?.let { notice -> item { NoticeBanner(notice, vm, state) } }
        item { PhotoSection(onPick = { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, state = state) }
        item { ProfileInfoSection(vm, state) }
        item { BikeSection(vm, state) }
        item { PreferencesSection(vm, state) }
        item { SaveSection(vm, state) }
        item { SchoolSection(context, state) }
        // Receives the same confirm holder that the dialog below reads.
        item { with(LogoutButtonItem(confirmLogoutState)) { Content() } }
        item { ProfileFooter() }
    }

    // While loggingOut is true, onDismissRequest does nothing, so back presses and outside taps
    // cannot close the dialog mid-logout.
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { if (!loggingOut) confirmLogout = false },
            title = { LogoutDialogTitle() },
            text = { LogoutDialogText() },
            confirmButton = {
                TextButton(
                    onClick = {
                        loggingOut = true
                        scope.launch { logoutAndReset(container, loggingOutState, confirmLogoutState) }
                    },
                    enabled = !loggingOut,
                ) { LogoutConfirmLabel() }
            },
            dismissButton = {
                TextButton(onClick = { confirmLogout = false }, enabled = !loggingOut) { LogoutCancelLabel() }
            },
            containerColor = VelvaraTheme.colors.surface,
        )
    }
}

/** Kiesbare pil; geselecteerd in de accentkleur, anders in de chipkleur. */
@Composable
internal fun ProfileChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // The 999.dp corner radius gives fully rounded ends at any chip height. Background and text
    // colours change as a pair (accent with onAccent, chip with ink) so the label stays readable
    // in both states.
    val c = VelvaraTheme.colors
    Box(
        modifier = Modifier
            .background(if (selected) c.accent else c.chip, RoundedCornerShape(999.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 8.dp),
    ) { Text(label, color = if (selected) c.onAccent else c.ink, style = MaterialTheme.typography.labelLarge) }
}
