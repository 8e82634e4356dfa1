/*
 * Renders the alarm and "quiet during lessons" settings screen. It reads one UI state from a view
 * model and draws an alarm card, a do-not-disturb card, a card for each missing permission, and a
 * bottom sheet for lead and snooze minutes. Taps either call view model methods or call the
 * helpers at the end of the file. Each helper starts a system settings intent and falls back to
 * the app details page through runCatching. State is refreshed when refreshTick changes to a value
 * above zero, and permissions are re-read on every resume. This lets cards for permissions granted
 * in system settings disappear when the user comes back.
 */
package info.velvara.app.ui.alarm

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccessTime
import androidx.compose.material.icons.rounded.BatterySaver
import androidx.compose.material.icons.rounded.CallToAction
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.DoNotDisturbOn
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.NotificationsPaused
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import info.velvara.app.di.AppContainer
import info.velvara.app.domain.AlarmPlanner
import info.velvara.app.ui.viewModelFactory
import info.velvara.app.ui.components.BannerTone
import info.velvara.app.ui.components.HandText
import info.velvara.app.ui.components.InlineBanner
import info.velvara.app.ui.components.Kicker
import info.velvara.app.ui.components.OutlineButton
import info.velvara.app.ui.components.PrimaryButton
import info.velvara.app.ui.components.TCard
import info.velvara.app.ui.components.TIconButton
import info.velvara.app.ui.components.clock
import info.velvara.app.ui.theme.VelvaraTheme

/**
 * Wekker plus stil tijdens les.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlarmSettingsScreen(
    container: AppContainer,
    onOpenRoster: () -> Unit,
    onOpenProfile: () -> Unit,
    refreshTick: Int
) {
    // The factory lambda runs only when no view model of this type exists yet for the current
    // owner. Later recompositions get the stored instance back, so the container values are read
    // once, at creation.
    val vm: AlarmSettingsViewModel = viewModel(
        factory = viewModelFactory {
            AlarmSettingsViewModel(
                container.appContext, container.auth, container.roster,
                container.settings, container.alarmCoordinator,
                container.alarmScheduler, container.dndCoordinator
            )
        }
    )
    // Collection is tied to the lifecycle, so state updates are not collected while the screen is
    // below its active state. The screen then catches up from the latest value when collection
    // resumes.
    val state by vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Plain remember, not a saved state, so the sheet flag goes back to false whenever this
    // composition is recreated.
    var showTune by remember { mutableStateOf(false) }
    // With the partial step skipped, the sheet opens straight to fully expanded instead of
    // stopping halfway.
    val tuneSheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // The callback ignores the granted flag and asks the view model to re-read permissions. The
    // notification card then depends on the same state path as every other card.
    val notificationsAsk = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { vm.refreshPermissions() }

    // Keyed on refreshTick, so the effect reruns only when the value changes. The guard skips the
    // initial 0, so a tick going from 0 to 1 triggers exactly one refresh and the first
    // composition triggers none.
    LaunchedEffect(refreshTick) { if (refreshTick > 0) vm.refresh() }
    // Runs on every resume, including the return from any settings screen opened by the cards
    // below. This is what updates the permission flags after the user changes them outside the
    // app.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.refreshPermissions() }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(VelvaraTheme.colors.paper),
        contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Kicker(text = if (state.prefs.alarmEnabled) "Wekker aan" else "Wekker uit")
                    Text(
                        text = "Wekker & stil",
                        style = MaterialTheme.typography.headlineMedium,
                        color = VelvaraTheme.colors.ink
                    )
                }
                TIconButton(
                    icon = Icons.Rounded.Person,
                    contentDescription = "Profiel",
                    onClick = onOpenProfile,
                    modifier = Modifier.size(40.dp),
                    tint = VelvaraTheme.colors.inkSoft
                )
            }
        }

        // The banner item exists only while notice is non-null. Dismissing it goes through the
        // view model, which owns the notice.
        state.notice?.let { notice ->
            item { InlineBanner(message = notice, onDismiss = vm::dismissNotice) }
        }

        // The edit button only flips the local sheet flag; the toggle and the roster link are
        // forwarded as they are.
        item { AlarmCard(state, vm::setAlarmEnabled, { showTune = true }, onOpenRoster) }

        // This card sits outside the "all permissions" check below, which tests four flags and not
        // fullScreenAllowed. The summary line can therefore say everything is set while this card
        // is still shown.
        if (!state.fullScreenAllowed) {
            item {
                PermissionCard(
                    icon = Icons.Rounded.CallToAction,
                    title = "Volledig scherm",
                    body = "De wekker gaat dan in beeld, ook als je telefoon " +
                        "even brak lag.",
                    action = "Openen",
                    onAction = { openFullScreenSettings(context) }
                )
            }
        }

        // Always shown. When DND is enabled but access is missing, the card shows its own access
        // banner, and the separate DND permission card below appears too. Both open the same
        // settings screen.
        item {
            DndCard(
                state = state,
                onToggle = vm::setDndEnabled,
                onOpenAccess = { openDndSettings(context) }
            )
        }

        // Alle rechten in orde: één beknopte regel.
        if (state.exactAllowed &&
            state.notificationsAllowed &&
            state.dndAccess &&
            state.batteryUnrestricted
        ) {
            item {
                Text(
                    text = "Alle rechten ingeregeld. De wekker gaat af en je " +
                        "wordt niet gestoord tijdens de les.",
                    style = MaterialTheme.typography.bodySmall,
                    color = VelvaraTheme.colors.inkFaint
                )
            }
        } else {
            // At least one of the four flags is false here, so the cards that follow add one entry
            // per false flag. For example, with only exactAllowed false, this hint plus one card
            // are shown.
            item {
                Text(
                    text = "Tik op een item om het alsnog te regelen. Zo " +
                        "gaat de wekker écht af, ook als je app is afgesloten.",
                    style = MaterialTheme.typography.bodySmall,
                    color = VelvaraTheme.colors.inkFaint
                )
            }
            // Per ontbrekend recht een kaart die het bijbehorende
            // instellingenscherm opent.
            if (!state.exactAllowed) {
                item {
                    PermissionCard(
                        icon = Icons.Rounded.AccessTime,
                        title = "Precieze wekker",
                        body = "Zonder dit stelt Android de wekker stilletjes " +
                            "uit, zodat je te laat wakker kunt worden.",
                        action = "Openen",
                        onAction = { openExactAlarmSettings(context) }
                    )
                }
            }
            // Notification permission is a runtime permission only from API 33. Older releases
            // have nothing to request, so the app details page is opened instead.
            if (!state.notificationsAllowed) {
                item {
                    PermissionCard(
                        icon = Icons.Rounded.NotificationsPaused,
                        title = "Meldingen",
                        body = "Zonder toestemming verschijnt de wekker niet " +
                            "in beeld.",
                        action = "Toestaan",
                        onAction = {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                // The launcher result lands in the refreshPermissions callback
                                // above, whatever the user chooses.
                                notificationsAsk.launch(Manifest.permission.POST_NOTIFICATIONS)
                            } else {
                                openAppSettings(context)
                            }
                        }
                    )
                }
            }
            // Shown whenever access is missing, whether or not DND is switched on.
            if (!state.dndAccess) {
                item {
                    PermissionCard(
                        icon = Icons.Rounded.DoNotDisturbOn,
                        title = "Toegang tot Niet storen",
                        body = "Zonder dit kan de app je telefoon niet stil " +
                            "zetten.",
                        action = "Toegang geven",
                        onAction = { openDndSettings(context) }
                    )
                }
            }
            if (!state.batteryUnrestricted) {
                item {
                    PermissionCard(
                        icon = Icons.Rounded.BatterySaver,
                        title = "Batterijbesparing",
                        body = "Veel telefoons laten wekkers naar twee in de " +
                            "nacht glijden om stroom te sparen: je slaapt " +
                            "dan dóór je wekker. Zet Velvara op " +
                            "onbeperkt.",
                        action = "Regelen",
                        onAction = { openBatterySettings(context) }
                    )
                }
            }
        }

        // Shown in every permission state as a general route to this app's system details page.
        // The context is read inside the item's own composition scope.
        item {
            val itemContext = LocalContext.current
            OutlineButton(
                text = "Instellingen van Velvara openen",
                onClick = { openAppSettings(itemContext) },
                icon = Icons.Rounded.Settings
            )
        }
    }

    // The sheet is composed only while the flag is true. Swiping it away, tapping outside it, or
    // pressing the done button all set the flag back to false.
    if (showTune) {
        ModalBottomSheet(
            onDismissRequest = { showTune = false },
            sheetState = tuneSheet,
            containerColor = VelvaraTheme.colors.paper
        ) {
            // All three tuning callbacks are built from the view model; the done button only
            // closes the sheet.
            AlarmTuneSheet(
                state = state,
                onLead = rememberSetLead(vm),
                onSnooze = rememberSetSnooze(vm),
                onTest = rememberTestAlarm(vm),
                onDone = { showTune = false }
            )
        }
    }
}

/** Kaart met de volgende wekker, aan/uit en bewerken. */
@Composable
private fun AlarmCard(
    state: AlarmSettingsUiState,
    onToggle: (Boolean) -> Unit,
    onEdit: () -> Unit,
    onOpenRoster: () -> Unit
) {
    // nextPlan is null when nothing is planned. Every derived value is then null, and the big time
    // falls back to a dash.
    val plan = state.nextPlan
    // The trigger moment is turned into a wall-clock time in the planner's own zone, not the
    // device default. The shown time then matches the zone the planner works in.
    val alarmTime = plan?.triggerAt
        ?.atZone(AlarmPlanner.zone)
        ?.toLocalTime()

    TCard(borderColor = VelvaraTheme.colors.accent.copy(alpha = 0.3f)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // The day label is added only when a plan exists; otherwise the kicker stays a
                // bare title.
                Kicker(
                    text = if (plan != null) "Wekker — ${plan.dayLabel}" else "Wekker",
                    color = VelvaraTheme.colors.accent
                )
                Text(
                    text = if (state.prefs.alarmEnabled) "Aan" else "Uit",
                    style = MaterialTheme.typography.titleSmall,
                    color = VelvaraTheme.colors.inkSoft
                )
            }
            TIconButton(
                icon = Icons.Rounded.Edit,
                contentDescription = "Wekker aanpassen",
                onClick = onEdit,
                modifier = Modifier.size(40.dp),
                tint = VelvaraTheme.colors.inkSoft
            )
            // The switch keeps no state of its own. It shows prefs.alarmEnabled and forwards taps,
            // so it flips only once the view model publishes new prefs.
            Switch(
                checked = state.prefs.alarmEnabled,
                onCheckedChange = onToggle,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = VelvaraTheme.colors.onAccent,
                    checkedTrackColor = VelvaraTheme.colors.accent,
                    uncheckedThumbColor = VelvaraTheme.colors.inkFaint,
                    uncheckedTrackColor = VelvaraTheme.colors.chip
                )
            )
        }

        Spacer(Modifier.height(4.dp))

        Row(verticalAlignment = Alignment.Bottom) {
            // The planned time is shown even when the alarm is off, but in the faint colour, so
            // the user sees which time would apply.
            Text(
                text = alarmTime?.clock() ?: "—",
                style = MaterialTheme.typography.displayLarge,
                color = if (state.prefs.alarmEnabled) {
                    VelvaraTheme.colors.ink
                } else {
                    VelvaraTheme.colors.inkFaint
                }
            )
            if (state.prefs.alarmEnabled) {
                Spacer(Modifier.weight(1f))
                HandText(
                    text = "slaap lekker",
                    color = VelvaraTheme.colors.inkFaint,
                    modifier = Modifier.padding(bottom = 8.dp)
                )
            }
        }

        // The order of cases matters. A missing schedule wins even if a plan exists, and with a
        // schedule but no plan the "no lessons" message shows.
        Text(
            text = when {
                !state.hasSchedule ->
                    "Koppel je rooster om de wekker te laten werken."
                plan == null ->
                    "Geen wekker gepland: er zijn geen lessen gevonden."
                else -> buildString {
                    // With subject null and room set, the text becomes the lesson start followed
                    // by ", lokaal" and the room, with no dash. With both null, it is only the
                    // start time.
                    append("Eerste les ${plan.lessonStart.clock()}")
                    plan.subject?.let { append(" — $it") }
                    plan.room?.let { append(", lokaal $it") }
                }
            },
            style = MaterialTheme.typography.bodyMedium,
            color = VelvaraTheme.colors.inkSoft
        )

        // The roster button shows only together with the linking message above, so the message and
        // its action appear as a pair.
        if (!state.hasSchedule) {
            Spacer(Modifier.height(10.dp))
            OutlineButton(
                text = "Rooster koppelen",
                onClick = onOpenRoster,
                fullWidth = false
            )
        }

        Spacer(Modifier.height(8.dp))
        // Built straight from prefs: with lead 30 and snooze 5, it reads "30 min eerder · snooze 5
        // min".
        Text(
            text = "${state.prefs.alarmLeadMinutes} min eerder · " +
                "snooze ${state.prefs.alarmSnoozeMinutes} min",
            style = MaterialTheme.typography.labelSmall,
            color = VelvaraTheme.colors.inkFaint
        )
    }
}

/** Instellen: hoeveel eerder, snooze en alvast testen. */
@Composable
private fun AlarmTuneSheet(
    state: AlarmSettingsUiState,
    onLead: (Int) -> Unit,
    onSnooze: (Int) -> Unit,
    onTest: () -> Unit,
    onDone: () -> Unit
) {
    // Navigation bar padding keeps the bottom buttons above the system navigation area inside the
    // sheet.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 20.dp)
            .padding(bottom = 20.dp)
    ) {
        Kicker("Wekker aanpassen")
        Spacer(Modifier.height(4.dp))
        Text(
            text = "Hoeveel eerder wil je wakker worden?",
            style = MaterialTheme.typography.titleLarge,
            color = VelvaraTheme.colors.ink
        )

        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Lead choices are 15, 30, 45 and 60 minutes, laid out as two rows of two. Selection
            // is exact equality, so a stored lead outside these four leaves no pill highlighted.
            for (minutes in listOf(15, 30)) {
                SegmentPill(
                    text = "$minutes min",
                    selected = state.prefs.alarmLeadMinutes == minutes,
                    onClick = { onLead(minutes) },
                    modifier = Modifier.weight(1f)
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (minutes in listOf(45, 60)) {
                SegmentPill(
                    text = "$minutes min",
                    selected = state.prefs.alarmLeadMinutes == minutes,
                    onClick = { onLead(minutes) },
                    modifier = Modifier.weight(1f)
                )
            }
        }

        Spacer(Modifier.height(14.dp))
        Text(
            text = "Snooze",
            style = MaterialTheme.typography.labelSmall,
            color = VelvaraTheme.colors.inkFaint
        )
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Snooze offers only 5 or 10 minutes. Any other stored value shows with neither pill
            // selected.
            for (minutes in listOf(5, 10)) {
                SegmentPill(
                    text = "$minutes min",
                    selected = state.prefs.alarmSnoozeMinutes == minutes,
                    onClick = { onSnooze(minutes) },
                    modifier = Modifier.weight(1f)
                )
            }
        }

        Spacer(Modifier.height(14.dp))
        Text(
            text = "De wekker rekent met je eerste echte les. Een " +
                "velvara, vervallen les of vrije dag schuift hem " +
                "automatisch op.",
            style = MaterialTheme.typography.bodySmall,
            color = VelvaraTheme.colors.inkSoft
        )

        Spacer(Modifier.height(14.dp))
        // The test only calls onTest; what it schedules is decided by the callback built from the
        // view model.
        OutlineButton(
            text = "Test de wekker (over 1 minuut)",
            onClick = onTest,
            icon = Icons.Rounded.AccessTime
        )

        Spacer(Modifier.height(8.dp))
        // Each pill tap has already passed its value to its callback, so this button only closes
        // the sheet and saves nothing itself.
        PrimaryButton(text = "Klaar", onClick = onDone)
    }
}

/**
 * A selectable rounded chip used for the lead and snooze choices; its colours switch between
 * accent and chip on the selected flag.
 */
@Composable
private fun SegmentPill(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val bg = if (selected) VelvaraTheme.colors.accent else VelvaraTheme.colors.chip
    val fg = if (selected) VelvaraTheme.colors.onAccent else VelvaraTheme.colors.ink
    // The background comes before clickable and padding, so the ripple and tap area cover the
    // whole padded pill. A 999dp radius exceeds half the pill's height and gives fully round ends.
    Box(
        modifier = modifier
            .background(bg, RoundedCornerShape(999.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.labelLarge,
            color = fg
        )
    }
}

/** Niet storen tijdens les: aan/uit plus de ene rechtvraag die erbij hoort. */
@Composable
internal fun DndCard(
    state: AlarmSettingsUiState,
    onToggle: (Boolean) -> Unit,
    onOpenAccess: () -> Unit
) {
    // Shows the do-not-disturb toggle. A warning is added only when the toggle is on and access is
    // missing.
    TCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .background(
                        VelvaraTheme.colors.accentSoft,
                        RoundedCornerShape(13.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Rounded.DarkMode,
                    contentDescription = null,
                    tint = VelvaraTheme.colors.accent
                )
            }
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Stil tijdens les",
                    style = MaterialTheme.typography.titleLarge,
                    color = VelvaraTheme.colors.ink
                )
                Text(
                    text = if (state.prefs.dndEnabled) "Automatisch" else "Uit",
                    style = MaterialTheme.typography.bodySmall,
                    color = VelvaraTheme.colors.inkSoft
                )
            }
            // Like the alarm switch, it shows prefs.dndEnabled and forwards the tap, so its
            // position follows the view model state.
            Switch(
                checked = state.prefs.dndEnabled,
                onCheckedChange = onToggle,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = VelvaraTheme.colors.onAccent,
                    checkedTrackColor = VelvaraTheme.colors.accent,
                    uncheckedThumbColor = VelvaraTheme.colors.inkFaint,
                    uncheckedTrackColor = VelvaraTheme.colors.chip
                )
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Telefoon op stil tijdens les. Daarna weer aan. Pauzes " +
                "en tussenuren blijven hoorbaar.",
            style = MaterialTheme.typography.bodySmall,
            color = VelvaraTheme.colors.inkSoft
        )

        // With DND off, no warning shows even without access; the separate permission card on the
        // screen still covers that case.
        if (state.prefs.dndEnabled && !state.dndAccess) {
            Spacer(Modifier.height(10.dp))
            InlineBanner(
                message = "Je hebt nog geen toegang tot Niet storen.",
                tone = BannerTone.WARNING,
                actionLabel = "Toegang geven",
                onAction = onOpenAccess
            )
        }
    }
}

/**
 * Shared layout for each missing permission: icon, title, explanation and one action button whose
 * tap is handed back to the caller.
 */
@Composable
internal fun PermissionCard(
    icon: ImageVector,
    title: String,
    body: String,
    action: String,
    onAction: () -> Unit
) {
    TCard {
        Row(verticalAlignment = Alignment.Top) {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .background(
                        VelvaraTheme.colors.chip,
                        RoundedCornerShape(12.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The icon has no content description, so the title carries the meaning for
                // accessibility services.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = VelvaraTheme.colors.inkSoft
                )
            }
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleSmall,
                    color = VelvaraTheme.colors.ink
                )
                Text(
                    text = body,
                    style = MaterialTheme.typography.bodySmall,
                    color = VelvaraTheme.colors.inkSoft
                )
                Spacer(Modifier.height(8.dp))
                OutlineButton(
                    text = action,
                    onClick = onAction,
                    fullWidth = false
                )
            }
        }
    }
}

/**
 * Naar de wekker-rechten: op Android 12+ de systeemschakelaar voor precieze
 * wekkers, anders de app-info-pagina.
 */
internal fun openExactAlarmSettings(context: Context) {
    // ACTION_REQUEST_SCHEDULE_EXACT_ALARM exists from API 31 (S). Below that, there is no per-app
    // exact alarm switch, so the details page is used.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
            // The package URI points the settings screen at this app's own entry instead of a
            // general list.
            data = Uri.parse("package:${context.packageName}")
        }
        // If no activity handles the intent, or starting it throws, the failure falls through to
        // the app details page instead of crashing.
        runCatching { context.startActivity(intent) }
            .onFailure { openAppSettings(context) }
    } else {
        openAppSettings(context)
    }
}

/** Naar het fullscreen-intent-scherm (Android 14+). */
internal fun openFullScreenSettings(context: Context) {
    // The full-screen intent settings action exists from API 34. Older releases go straight to the
    // app details page.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        val intent = Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT).apply {
            data = Uri.parse("package:${context.packageName}")
        }
        runCatching { context.startActivity(intent) }
            .onFailure { openAppSettings(context) }
    } else {
        openAppSettings(context)
    }
}

/** Naar de dnd-toegangslijst. */
internal fun openDndSettings(context: Context) {
    // No package data is set, so this opens the general list of apps with DND access, where the
    // user has to find this app.
    val intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
    runCatching { context.startActivity(intent) }
        .onFailure { openAppSettings(context) }
}

/** Naar de lijst van batterijoptimalisatie. */
internal fun openBatterySettings(context: Context) {
    // Also a list of all apps rather than this app's entry, with the same fallback to the details
    // page on failure.
    val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
    runCatching { context.startActivity(intent) }
        .onFailure { openAppSettings(context) }
}

/** Terugval: de app-info-pagina. */
internal fun openAppSettings(context: Context) {
    // This is the last step of every fallback chain above. If this start also throws, runCatching
    // discards the exception and nothing opens.
    runCatching {
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:${context.packageName}")
            }
        )
    }
}
