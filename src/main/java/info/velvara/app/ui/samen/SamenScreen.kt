/*
 * Hosts the Samen tab: it builds the view model from the app container's services, collects its
 * state in a lifecycle-aware way, and wraps the content in pull-to-refresh. Two keyed effects
 * react to inputs from outside the screen: a changed refresh tick triggers a reload, and a
 * deep-link segment is applied and then reported as consumed. The screen owns the invite dialog
 * flag, which is shared with the content so that more than one card can open the same dialog.
 */
package info.velvara.app.ui.samen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import info.velvara.app.di.AppContainer
import info.velvara.app.ui.components.TTextField
import info.velvara.app.ui.theme.VelvaraTheme
import info.velvara.app.ui.viewModelFactory

/**
 * The Samen tab: profile and crew header, then the crew, chat or prikbord segment. Pull down to
 * refresh; a new [refreshTick] or a deep-link [initialSegment] is applied once.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SamenScreen(
    container: AppContainer,
    onOpenChat: (String) -> Unit,
    onOpenDm: (String) -> Unit,
    onOpenCrewManage: () -> Unit,
    onOpenCrewCreate: () -> Unit,
    onOpenCrewJoin: () -> Unit,
    onOpenProfile: () -> Unit,
    onOpenDmList: () -> Unit,
    onOpenPrikbord: () -> Unit,
    refreshTick: Int,
    initialSegment: Int?,
    onSegmentConsumed: () -> Unit,
) {
    // The factory runs only when no SamenViewModel is stored yet for the current owner. Later
    // compositions reuse the stored instance.
    val viewModel: SamenViewModel = viewModel(
        factory = viewModelFactory {
            SamenViewModel(
                container.auth, container.crews, container.bike, container.prikbord,
                container.chat, container.roster, container.socket, container.appContext,
            )
        },
    )
    // The State holder itself is passed down, so the children read the value where they use it.
    val state = viewModel.state.collectAsStateWithLifecycle()
    // This flag uses remember, not rememberSaveable, so an open dialog closes after a
    // configuration change.
    val showInvite = remember { mutableStateOf(false) }
    val context = LocalContext.current

    // The first tick is the one the view model already loaded for; it is kept while other screens show.
    val firstTick = rememberSaveable { refreshTick }
    // For example, if the screen first composed with tick 3, coming back with tick 3 reloads
    // nothing, while tick 4 calls refresh.
    LaunchedEffect(refreshTick) { if (refreshTick != firstTick) viewModel.refresh() }
    // The effect reruns only when the key changes, and a null segment does nothing. Calling
    // onSegmentConsumed after setSegment lets the caller clear the value, so the same deep link is
    // not applied again.
    LaunchedEffect(initialSegment) {
        initialSegment?.let {
            viewModel.setSegment(it)
            onSegmentConsumed()
        }
    }

    PullToRefreshBox(
        isRefreshing = state.value.refreshing,
        onRefresh = { viewModel.refresh() },
        modifier = Modifier.fillMaxSize().background(VelvaraTheme.colors.paper),
    ) {
        SamenScreenContent(
            state, viewModel, onOpenCrewManage, onOpenCrewCreate, onOpenProfile, context,
            onOpenDm, onOpenCrewJoin, onOpenChat, onOpenDmList, onOpenPrikbord, showInvite,
        )
    }

    // The dialog trims the email before the invite is sent. It then closes straight away and does
    // not wait for the result.
    if (showInvite.value) {
        SamenInviteDialog(
            onDismiss = { showInvite.value = false },
            onSend = { email ->
                viewModel.inviteBikeFriend(email.trim())
                showInvite.value = false
            },
        )
    }
}

/** Asks for a friend's email address and sends a bike invite. */
@Composable
internal fun SamenInviteDialog(onDismiss: () -> Unit, onSend: (String) -> Unit) {
    // The email is remembered inside the dialog, so it starts empty each time the dialog is shown
    // again.
    var email by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSend(email) }, enabled = email.isNotBlank()) { Text("Versturen") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuleer") } },
        title = { Text("Nodig een fietsmaatje uit") },
        text = {
            TTextField(
                value = email,
                onValueChange = { email = it },
                label = "E-mailadres",
                placeholder = "vriend@school.nl",
                keyboardType = KeyboardType.Email,
            )
        },
        containerColor = VelvaraTheme.colors.surface,
    )
}
