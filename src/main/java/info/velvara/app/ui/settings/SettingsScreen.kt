/*
 * Builds the settings screen as a Compose LazyColumn of grouped tappable rows, with two modal
 * dialogs, one for logging out and one for requesting account deletion. SettingsScreen gets a
 * SettingsViewModel wired to the container's settings and auth objects, collects its state, and
 * turns fields of that state into row subtitles. The dialogs' visibility and progress flags live
 * in remembered MutableState holders, and some holders are passed as objects to helper classes, so
 * those helpers and the dialogs read and write the same values. SettingsRow and ThemeOption are
 * the reusable building blocks: an icon-title-subtitle row with a chevron, and a pill-shaped
 * choice chip.
 */
package info.velvara.app.ui.settings

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Help
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.Alarm
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.MenuBook
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import info.velvara.app.AppInfo
import info.velvara.app.di.AppContainer
import info.velvara.app.ui.viewModelFactory
import info.velvara.app.ui.theme.VelvaraTheme
import kotlinx.coroutines.launch

/** Settings: profile, notifications, roster, support and log-out. */
@Composable
fun SettingsScreen(
    container: AppContainer,
    onBack: () -> Unit,
    onOpenProfile: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenAlarm: () -> Unit,
    onOpenRoster: () -> Unit,
    onOpenFof: () -> Unit,
    onOpenHomework: () -> Unit,
    onOpenActivity: () -> Unit,
    onOpenBugReport: () -> Unit,
    onOpenAbout: () -> Unit,
) {
    // viewModel() only calls the factory when its ViewModelStoreOwner has no SettingsViewModel
    // yet, so container.settings and container.auth are captured once per ViewModel lifetime, not
    // on every recomposition.
    val model: SettingsViewModel = viewModel(
        factory = viewModelFactory { SettingsViewModel(container.settings, container.auth) },
    )
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED; every new
    // state value recomposes the rows that read it.
    val state by model.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The flags are kept as MutableState holders, not just delegated locals, because some holders
    // are handed to helpers outside this function; a write through any copy of the same holder
    // recomposes the dialogs here.
    val confirmLogoutState = remember { mutableStateOf(false) }
    val loggingOutState = remember { mutableStateOf(false) }
    val confirmDeleteState = remember { mutableStateOf(false) }
    val deletingAccountState = remember { mutableStateOf(false) }
    val deleteResultState = remember { mutableStateOf<String?>(null) }
    val deleteFailedState = remember { mutableStateOf(false) }
    var confirmLogout by confirmLogoutState
    // Read-only in this function: it only changes through loggingOutState, which is passed to
    // SettingsLogoutButton.
    val loggingOut by loggingOutState
    var confirmDeleteAccount by confirmDeleteState
    var deletingAccount by deletingAccountState
    // Non-null once the request to delete was sent; the dialog becomes a confirmation.
    var deleteAccountResult by deleteResultState
    // Like loggingOut, this is only read here and only changes through deleteFailedState, which
    // DeleteAccountAction receives.
    val deleteAccountFailed by deleteFailedState
    // Read once: shown in the dialog and used for the deletion request.
    val accountEmail = remember { container.auth.cachedUser()?.email }

    // Each top-level block is a separate lazy item, and spacedBy(14.dp) puts the gap between
    // groups, not between rows inside a group.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(VelvaraTheme.colors.paper)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { SettingsTopBar(onBack) }
        // Thema en accentkleur.
        item { with(SettingsHeaderItem(model, rememberUpdatedState(state))) { Item() } }
        item {
            SettingsGroup {
                // The subtitle comes straight from the ViewModel state, so the row updates as soon
                // as the profile's school type changes.
                SettingsRow(
                    Icons.Rounded.Person, "Profiel en onderwijsinstellingen",
                    state.schoolTypeLabel, onOpenProfile,
                )
                SettingsRow(
                    Icons.Rounded.Notifications, "Meldingen",
                    notificationSummary(state), onOpenNotifications,
                )
                // The subtitle only reflects alarmEnabled; tapping always navigates rather than
                // toggling.
                SettingsRow(
                    Icons.Rounded.Alarm, "Wekker",
                    if (state.alarmEnabled) "Aan" else "Uit", onOpenAlarm,
                )
                SettingsRow(
                    Icons.Rounded.Groups, "De klas",
                    "Zie wie dezelfde klas volgt", onOpenRoster,
                )
                SettingsRow(
                    Icons.Rounded.EmojiEvents, "Feest of feest",
                    "Wie wint er vandaag?", onOpenFof,
                )
                SettingsRow(
                    Icons.Rounded.MenuBook, "Huiswerk",
                    "Wie heeft waaraan gewerkt", onOpenHomework,
                )
                SettingsRow(
                    Icons.Rounded.History, "Activiteit",
                    "Resterende minuten per dag", onOpenActivity,
                )
            }
        }
        item {
            SettingsGroup {
                // ACTION_SENDTO with a mailto: URI only matches email apps; runCatching swallows
                // the exception thrown when none is installed, so the tap then does nothing.
                SettingsRow(Icons.AutoMirrored.Rounded.Help, "Hulp en feedback", "Tip je klas, geef feedback", {
                    val intent = Intent(Intent.ACTION_SENDTO, "mailto:${AppInfo.FEEDBACK_EMAIL}".toUri())
                    runCatching { context.startActivity(intent) }
                })
                SettingsRow(
                    Icons.Rounded.Share, "Vertel het klasgenoten",
                    "Deel de app met een vriendje", {
                    // ACTION_SEND with type text/plain lets any text-sharing app receive the
                    // subject and message built below.
                    val send = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(
                            Intent.EXTRA_SUBJECT,
                            "Tussen Uur",
                        )
                        putExtra(
                            Intent.EXTRA_TEXT,
                            "Heb jij Tussen Uur al gezien, " +
                                "de mooie wekker-app van de klas? Download hem hier: " +
                                AppInfo.PLAY_STORE_URL,
                        )
                    }
                    // createChooser makes the system show an app picker on every tap instead of
                    // reusing a default app.
                    context.startActivity(
                        Intent.createChooser(
                            send,
                            "Stuur dit naar klasgenoten",
                        ),
                    )
                })
            }
        }
        // Bug melden, app-updates, privacy, voorwaarden, over de app en account verwijderen.
        item { with(SettingsSupportItem(onOpenBugReport, container, context, onOpenAbout, confirmDeleteState)) { Item() } }
        // The row only opens the confirmation dialog; the log-out itself is started from that
        // dialog's confirm button.
        item {
            SettingsGroup {
                SettingsRow(
                    icon = Icons.AutoMirrored.Rounded.Logout,
                    title = "Uitloggen",
                    subtitle = "Je kunt daarna gewoon weer inloggen",
                    onClick = { confirmLogout = true },
                    destructive = true,
                )
            }
        }
        // The feedback address shown here is the same constant the help row uses for its mailto
        // intent.
        item {
            Text(
                text = "Mocht iets niet lukken, laat het weten via " + AppInfo.FEEDBACK_EMAIL + ".",
                color = VelvaraTheme.colors.inkFaint,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            )
        }
    }

    // While loggingOut is true, back presses and outside taps are ignored and Annuleren is
    // disabled, so the dialog cannot close while the request is running.
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { if (!loggingOut) confirmLogout = false },
            title = { Text("Uitloggen?") },
            text = {
                Text(
                    "Je kunt daarna gewoon weer inloggen, en je feestlogs blijven bewaard.",
                )
            },
            confirmButton = {
                SettingsLogoutButton(scope, container, loggingOutState, confirmLogoutState)()
            },
            dismissButton = {
                TextButton(onClick = { confirmLogout = false }, enabled = !loggingOut) {
                    Text("Annuleren")
                }
            },
            containerColor = VelvaraTheme.colors.surface,
        )
    }

    // One dialog covers three phases, chosen from the result and failure flags: result null shows
    // the prompt, result set with failed true shows "Niet verstuurd", result set with failed false
    // shows "Check je e-mail", and the result string replaces the body text.
    if (confirmDeleteAccount) {
        AlertDialog(
            onDismissRequest = {
                if (!deletingAccount) {
                    // Clearing the result on dismiss makes the next opening start at the prompt
                    // again; it is skipped while a request is in flight.
                    confirmDeleteAccount = false
                    deleteAccountResult = null
                }
            },
            title = {
                Text(
                    when {
                        // The null check comes first, so a failure flag left over from an earlier
                        // attempt does not change the title until a new result is stored.
                        deleteAccountResult == null -> "Account verwijderen?"
                        deleteAccountFailed -> "Niet verstuurd"
                        else -> "Check je e-mail"
                    },
                )
            },
            text = {
                Text(
                    deleteAccountResult ?: "We sturen een bevestigingsmail naar ${accountEmail ?: "je e-mailadres"}. " +
                        "Je account wordt pas verwijderd als je op de link in die mail klikt.",
                )
            },
            confirmButton = {
                if (deleteAccountResult == null) {
                    // deletingAccount is set before launching so the button disables at once,
                    // which stops double taps; the coroutine runs in the composition's scope, so
                    // leaving the screen cancels it.
                    TextButton(
                        onClick = {
                            val email = accountEmail ?: return@TextButton
                            deletingAccount = true
                            scope.launch {
                                // Requests a confirmation mail; the account is only removed
                                // once the link in that mail is opened.
                                DeleteAccountAction(container, email, deleteResultState, deleteFailedState, deletingAccountState)()
                            }
                        },
                        enabled = !deletingAccount && accountEmail != null,
                    ) {
                        // The spinner replaces the label while the request runs, and it uses the
                        // error colour to match the destructive action.
                        if (deletingAccount) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp,
                                color = MaterialTheme.colorScheme.error,
                            )
                        } else {
                            Text("Bevestigingsmail sturen")
                        }
                    }
                } else {
                    // Once a result exists, Sluiten is the only button; it clears the result and
                    // closes the dialog, so a reopened dialog shows the prompt.
                    TextButton(onClick = {
                        confirmDeleteAccount = false
                        deleteAccountResult = null
                    }) { Text("Sluiten") }
                }
            },
            dismissButton = {
                if (deleteAccountResult == null) {
                    // No cancel button is shown after a result, since the request has already been
                    // sent.
                    TextButton(
                        onClick = { confirmDeleteAccount = false },
                        enabled = !deletingAccount,
                    ) { Text("Annuleren") }
                }
            },
            containerColor = VelvaraTheme.colors.surface,
        )
    }
}

/** Pill-shaped choice chip; filled when selected. */
@Composable
internal fun ThemeOption(label: String, selected: Boolean, onClick: () -> Unit) {
    // A 999.dp corner radius is clamped to half the chip's height, so the chip is a pill at any
    // size; clickable comes before padding, so the padded area is part of the tap target.
    Box(
        modifier = Modifier
            .background(
                if (selected) VelvaraTheme.colors.ink else VelvaraTheme.colors.chip,
                RoundedCornerShape(999.dp),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 9.dp),
    ) {
        // The text colour swaps with the background (paper on ink when selected, ink on chip
        // otherwise), which keeps the label readable in both states.
        Text(
            text = label,
            color = if (selected) VelvaraTheme.colors.paper else VelvaraTheme.colors.ink,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * Draws one full-width tappable row: a tinted icon tile, a title over a fainter subtitle, and a
 * trailing chevron; destructive turns both the icon and the title red.
 */
@Composable
internal fun SettingsRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    destructive: Boolean = false,
) {
    // clickable is applied before padding, so taps and the ripple cover the whole padded row, not
    // only its content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .background(VelvaraTheme.colors.chip, RoundedCornerShape(11.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // contentDescription is null because the title text next to the icon already carries
            // the meaning for accessibility services.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(19.dp),
                tint = if (destructive) VelvaraTheme.colors.red else VelvaraTheme.colors.inkSoft,
            )
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the width left over, which pushes the chevron to
        // the trailing edge whatever the lengths of the title and subtitle.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                title,
                color = if (destructive) VelvaraTheme.colors.red else VelvaraTheme.colors.ink,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                subtitle,
                color = VelvaraTheme.colors.inkFaint,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The chevron is decorative and gets the same faint tint on every row, destructive or not.
        Icon(
            Icons.Rounded.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = VelvaraTheme.colors.inkFaint,
        )
    }
}
