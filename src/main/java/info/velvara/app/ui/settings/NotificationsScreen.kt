/*
 * Renders the notification settings screen as one scrolling list that is drawn entirely from the
 * view model's state flow and sends every user action back to the view model as a method call. The
 * view model is built from the container's app context, auth, users, push and bike dependencies.
 * The screen reads the permission state again after the system permission request returns and on
 * every resume, so a change made in system settings appears when the user comes back. While
 * recoveryNeeded is set, the category switches, the master switch and the reload button are
 * disabled until the recovery banner is closed. CategoryRow is the shared row of title, subtitle
 * and switch used for the three categories.
 */
package info.velvara.app.ui.settings

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import info.velvara.app.di.AppContainer
import info.velvara.app.ui.components.NoticeBanner
import info.velvara.app.ui.components.VelvaraButton
import info.velvara.app.ui.components.VelvaraButtonVariant
import info.velvara.app.ui.components.VelvaraCard
import info.velvara.app.ui.components.openAppNotificationSettings
import info.velvara.app.ui.theme.VelvaraTheme
import info.velvara.app.ui.viewModelFactory
import java.util.Locale

/**
 * Stateless screen: it keeps no values of its own apart from the permission launcher, and onBack
 * is left to the caller to handle navigation.
 */
@Composable
fun NotificationsScreen(container: AppContainer, onBack: () -> Unit) {
    // The factory lambda runs only when the current ViewModelStoreOwner holds no
    // NotificationsViewModel yet, so the container dependencies are captured once and later
    // recompositions reuse the same instance.
    val model: NotificationsViewModel = viewModel(
        factory = viewModelFactory {
            NotificationsViewModel(
                container.appContext,
                container.auth,
                container.users,
                container.push,
                container.bike,
            )
        },
    )
    // Collection pauses while the lifecycle is below STARTED, and each new state value recomposes
    // the list.
    val state by model.state.collectAsStateWithLifecycle()
    // Used only on Android versions before 13, to open the app's notification settings.
    val context = LocalContext.current

    // The granted or denied Boolean is ignored: whatever the user answered, the model reads the
    // permission state again itself.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        model.refreshPermission()
    }

    // Refresh the permission state whenever the screen resumes.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { model.refreshPermission() }

    // The background is applied before the inset padding, so the paper colour also fills the area
    // behind the status and navigation bars while the content stays inside them.
    LazyColumn(
        modifier =
            Modifier
                .fillMaxSize()
                .background(VelvaraTheme.colors.paper)
                .statusBarsPadding()
                .navigationBarsPadding(),
        contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The header item holds the back button and the screen title.
        item {
            Column {
                IconButton(onClick = onBack, modifier = Modifier.padding(bottom = 8.dp)) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Back",
                        tint = VelvaraTheme.colors.ink,
                    )
                }
                // Screen title, "Meldingen" (notifications).
                Text(
                    "Meldingen",
                    style = MaterialTheme.typography.displaySmall,
                    color = VelvaraTheme.colors.ink,
                )
            }
        }

        // The banner item exists only while notice is non-null. Closing it calls dismissNotice,
        // and the banner stays until the model changes notice.
        state.notice?.let { msg ->
            item { NoticeBanner(msg) { model.dismissNotice() } }
        }

        // Section label above the permission card and the categories.
        item {
            Text(
                "MELDINGEN OVER",
                style = VelvaraTheme.type.microLabel,
                color = VelvaraTheme.colors.inkFaint,
            )
        }

        // ── Permission ───────────────────────────────────────────────────────
        if (!state.permissionGranted) {
            // The card is shown only while the permission is missing, so it disappears on the next
            // refresh after the permission is granted.
            item {
                VelvaraCard(accent = true, contentPadding = PaddingValues(18.dp)) {
                    Text(
                        "Meldingen staan uit",
                        style = MaterialTheme.typography.titleMedium,
                        color = VelvaraTheme.colors.ink,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Zet meldingen aan om rooster-, tussenuur- en crewmeldingen te ontvangen.",
                        style = MaterialTheme.typography.bodySmall,
                        color = VelvaraTheme.colors.inkSoft,
                    )
                    Spacer(Modifier.height(14.dp))
                    VelvaraButton(
                        text = "Meldingen inschakelen",
                        leadingIcon = Icons.Filled.NotificationsActive,
                        fullWidth = true,
                        onClick = {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                // From API 33 (TIRAMISU) on, POST_NOTIFICATIONS is a runtime
                                // permission, so the system dialog is shown and its result comes
                                // back through the launcher.
                                launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                            } else {
                                // Older versions have no runtime permission to request, so the
                                // user is sent to system settings instead, and the ON_RESUME
                                // refresh picks up the change when they return.
                                context.openAppNotificationSettings()
                            }
                        },
                    )
                }
            }
        }
        // While the server asks to turn pushes back on, every switch and the reload button are
        // disabled, so stale values cannot be written back. Closing the banner turns pushes on again.
        if (state.recoveryNeeded) {
            // Unlike the notice banner, closing this one calls enablePushAgain rather than only
            // dismissing it.
            item {
                NoticeBanner("Je meldingen stonden uit na een storing. Sluit dit bericht om ze weer aan te zetten.") { model.enablePushAgain() }
            }
        }

        // ── Categories ───────────────────────────────────────────────────────
        item {
            // The keys "roster", "gaps" and "crew" must match the keys used to build the status
            // text below, or the two would disagree.
            VelvaraCard(contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp)) {
                // Each switch shows the model's value, not a local one, so a flip is only visible
                // once the model updates state.
                // A category missing from the map counts as on.
                CategoryRow(
                    "Rooster",
                    "Lesuitval en wijzigingen in je rooster.",
                    state.categories["roster"] ?: true,
                    enabled = !state.recoveryNeeded,
                ) { model.setCategory("roster", it) }
                // Gaps category: notifications when a free period appears in the timetable.
                CategoryRow(
                    "Tussenuren",
                    "Als er een tussenuur in je rooster ontstaat.",
                    state.categories["gaps"] ?: true,
                    enabled = !state.recoveryNeeded,
                ) { model.setCategory("gaps", it) }
                // Crew category: notifications for new messages or calls in the crew.
                CategoryRow(
                    "Crew",
                    "Er is een nieuw bericht of een oproep in je crew.",
                    state.categories["crew"] ?: true,
                    enabled = !state.recoveryNeeded,
                ) { model.setCategory("crew", it) }
            }
        }

        // rememberUpdatedState gives the card a State object whose value is replaced on each
        // recomposition of this item, so the card can read the latest state through it.
        item { BikePrikbordCardItem(model, rememberUpdatedState(state)) }
        // Passed the same way as the card above: the model plus a State object that always holds
        // the latest state.
        item { TestCardItem(model, rememberUpdatedState(state)) }

        // ── Master switch ────────────────────────────────────────────────────
        item {
            // The switch is checked only when a user is loaded and pushNotificationsEnabled is
            // exactly true; a null user or null value shows as off.
            VelvaraCard(contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the two texts all remaining width, so the switch keeps its
                    // natural size at the end of the row.
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
                        Text(
                            "Pushmeldingen",
                            style = MaterialTheme.typography.titleSmall,
                            color = VelvaraTheme.colors.ink,
                        )
                        Text(
                            "Alle meldingen van je account op dit apparaat.",
                            style = MaterialTheme.typography.bodySmall,
                            color = VelvaraTheme.colors.inkFaint,
                        )
                    }
                    // The account's master switch; the model saves it to the profile.
                    Switch(
                        checked = state.user?.pushNotificationsEnabled == true,
                        onCheckedChange = { model.setMaster(it) },
                        enabled = !state.recoveryNeeded,
                        colors =
                            SwitchDefaults.colors(
                                checkedThumbColor = VelvaraTheme.colors.onAccent,
                                checkedTrackColor = VelvaraTheme.colors.accent,
                                uncheckedThumbColor = VelvaraTheme.colors.inkFaint,
                                uncheckedTrackColor = VelvaraTheme.colors.chip,
                            ),
                    )
                }
            }
        }

        // ── Status ───────────────────────────────────────────────────────────
        item {
            // The label and the card share one list item, so they always scroll and appear
            // together.
            Text(
                "STATUS",
                style = VelvaraTheme.type.microLabel,
                color = VelvaraTheme.colors.inkFaint,
            )
            VelvaraCard(contentPadding = PaddingValues(18.dp)) {
                Text(
                    "Meldingen op je account",
                    style = MaterialTheme.typography.labelLarge,
                    color = VelvaraTheme.colors.inkFaint,
                )
                Spacer(Modifier.height(4.dp))
                // Without a loaded account the status is unknown.
                if (state.user == null) {
                    Text(
                        "Onbekend",
                        style = MaterialTheme.typography.titleMedium,
                        color = VelvaraTheme.colors.inkSoft,
                    )
                } else {
                    // The master switch and the categories that are on, e.g. "AAN · ROOSTER CREW".
                    // Locale.ROOT keeps the uppercasing the same on every device locale.
                    val on = listOf("roster" to "rooster", "gaps" to "tussenuren", "crew" to "crew")
                        .filter { state.categories[it.first] ?: true }.joinToString(" ") { it.second }
                    // Example: pushNotificationsEnabled true and categories {"gaps": false} give
                    // on = "rooster crew", so "aan · rooster crew" becomes "AAN · ROOSTER CREW".
                    // With all three categories off, on is empty and the text is "AAN · " with a
                    // trailing space.
                    val spaced = ((if (state.user?.pushNotificationsEnabled == true) "aan · " else "uit · ") + on).uppercase(Locale.ROOT)
                    Text(
                        spaced,
                        style = MaterialTheme.typography.titleMedium,
                        fontFamily = FontFamily.Monospace,
                        color = VelvaraTheme.colors.ink,
                    )
                }
                Spacer(Modifier.height(4.dp))
                // Explains the reload button in the next item.
                Text(
                    "Laad je meldingsinstellingen opnieuw van de server.",
                    style = MaterialTheme.typography.bodySmall,
                    color = VelvaraTheme.colors.inkSoft,
                )
            }
        }
        // The label reads "Instellingen laden" (load settings) until a user is loaded, then
        // "Opnieuw laden" (reload). Both labels call the same load method.
        item {
            // The button is enabled once the first load has finished and no recovery is pending.
            VelvaraButton(
                text = if (state.user == null) "Instellingen laden" else "Opnieuw laden",
                variant = VelvaraButtonVariant.Dark,
                leadingIcon = Icons.Filled.Sensors,
                enabled = !state.loading && !state.recoveryNeeded,
                fullWidth = true,
                onClick = { model.load() },
            )
        }
    }
}

/**
 * Stateless row: checked and enabled come from the caller, and a flip is only reported through
 * onCheckedChange, so the switch changes position only once the caller passes a new checked value.
 */
@Composable
internal fun CategoryRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the title and subtitle take the remaining width and wrap, which keeps
        // the switch at the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleSmall, color = VelvaraTheme.colors.ink)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = VelvaraTheme.colors.inkFaint)
        }
        // Uses the same colours as the master switch, so every switch on the screen looks the
        // same.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
            colors =
                SwitchDefaults.colors(
                    checkedThumbColor = VelvaraTheme.colors.onAccent,
                    checkedTrackColor = VelvaraTheme.colors.accent,
                    uncheckedThumbColor = VelvaraTheme.colors.inkFaint,
                    uncheckedTrackColor = VelvaraTheme.colors.chip,
                ),
        )
    }
}
