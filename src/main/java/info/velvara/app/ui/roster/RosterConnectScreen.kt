package info.velvara.app.ui.roster

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.UploadFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import info.velvara.app.data.api.dto.RosterStateDto
import info.velvara.app.di.AppContainer
import info.velvara.app.ui.components.Kicker
import info.velvara.app.ui.components.OutlineButton
import info.velvara.app.ui.components.Pill
import info.velvara.app.ui.components.TCard
import info.velvara.app.ui.components.formatIsoDateTime
import info.velvara.app.ui.theme.VelvaraTheme
import info.velvara.app.ui.viewModelFactory
import kotlinx.coroutines.launch

/** De roosterplatforms die de app kan koppelen. */
internal val rosterPlatforms = listOf(
    PlatformInfo("zermelo", "Zermelo", "Plak de iCal-link uit het Zermelo-portaal.", "/help/ical?platform=zermelo"),
    PlatformInfo("somtoday", "Somtoday", "Plak de iCal-link uit Somtoday (Rooster › Delen).", "/help/ical?platform=somtoday"),
    PlatformInfo("magister", "Magister", "Plak de iCal-link uit Magister, of importeer je opgeslagen roosterpagina.", "/help/ical?platform=magister"),
)

/**
 * Rooster koppelen: zonder [platform] de keuze van het platform, met [platform] het koppelen via de
 * iCal-link, verversen, ontkoppelen en (Magister) het importeren van een opgeslagen roosterpagina.
 */
@Composable
fun RosterConnectScreen(
    container: AppContainer,
    platform: String?,
    onBack: () -> Unit,
    onOpenPlatform: (String) -> Unit,
) {
    val vm: RosterViewModel = viewModel(
        factory = viewModelFactory {
            RosterViewModel(container.auth, container.roster, container.dndCoordinator, container.alarmCoordinator)
        },
    )
    val state = vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val confirmDisconnect = remember { mutableStateOf(false) }
    val revealUrl = rememberSaveable { mutableStateOf(false) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { pickHtml(context, uri, vm) }
    }
    val info = rosterPlatforms.firstOrNull { it.id == platform }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(VelvaraTheme.colors.paper).statusBarsPadding(),
        contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.Rounded.ArrowBack, contentDescription = "Terug", tint = VelvaraTheme.colors.ink)
                }
                Text(info?.name ?: "Rooster koppelen", color = VelvaraTheme.colors.ink, style = MaterialTheme.typography.titleLarge)
            }
        }
        state.value.notice?.let { notice -> item { RosterNoticeBanner(notice, vm, state)(this) } }
        state.value.error?.let { error -> item { RosterErrorBanner(error)(this) } }

        if (info == null) {
            item { RosterStatusCardItem(container, state)(this) }
            rosterPlatforms.forEach { p -> item { PlatformCardItem(p, onOpenPlatform, state)(this) } }
            item { RosterInfoCardItem(state)(this) }
        } else {
            item { RosterConnectItem(info, context) }
            if (isLinked(state.value.roster, info.id)) {
                item { RosterConnectScreenItemContent(vm, info, state, confirmDisconnect) }
            }
            item { RosterConnectItem(info, state, revealUrl, vm) }
            if (info.id == "magister") {
                item {
                    TCard {
                        Kicker("Roosterpagina importeren")
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "Sla je rooster in de browser op als HTML-bestand (max. 10 MB) en kies dat bestand hier.",
                            color = VelvaraTheme.colors.inkSoft, style = MaterialTheme.typography.bodySmall,
                        )
                        Spacer(Modifier.height(10.dp))
                        OutlineButton(
                            text = if (state.value.uploading) "Importeren…" else "Bestand kiezen",
                            onClick = { picker.launch(arrayOf("text/html", "application/xhtml+xml")) },
                            enabled = !state.value.uploading,
                            icon = Icons.Rounded.UploadFile,
                        )
                    }
                }
            }
        }
    }

    if (confirmDisconnect.value && info != null) {
        AlertDialog(
            onDismissRequest = { confirmDisconnect.value = false },
            title = { Text("Rooster ontkoppelen?") },
            text = { Text("Je lessen verdwijnen uit de app, en de wekker en Niet storen gaan niet meer af op je rooster.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDisconnect.value = false
                    vm.disconnect(info.id)
                }) { Text("Ontkoppelen") }
            },
            dismissButton = { TextButton(onClick = { confirmDisconnect.value = false }) { Text("Annuleren") } },
        )
    }
}

/** Keuzekaart voor één platform. */
@Composable
internal fun PlatformCard(platformInfo: PlatformInfo, isLinked: Boolean, onClick: () -> Unit) {
    TCard(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.CalendarMonth, contentDescription = null, tint = VelvaraTheme.colors.accent)
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(platformInfo.name, color = VelvaraTheme.colors.ink, style = MaterialTheme.typography.titleMedium)
                Text(platformInfo.description, color = VelvaraTheme.colors.inkSoft, style = MaterialTheme.typography.bodySmall)
            }
            if (isLinked) {
                Pill("Gekoppeld", color = VelvaraTheme.colors.green, bg = VelvaraTheme.colors.greenSoft)
            } else {
                Icon(Icons.Rounded.ChevronRight, contentDescription = null, tint = VelvaraTheme.colors.inkFaint)
            }
        }
    }
}

/** Huidige koppeling: welk platform, en wanneer de lessen het laatst zijn opgehaald. */
@Composable
internal fun RosterStatusCard(roster: RosterStateDto?, container: AppContainer) {
    val linked = rosterPlatforms.firstOrNull { isLinked(roster, it.id) }
    TCard {
        Kicker("Je rooster")
        Spacer(Modifier.height(6.dp))
        Text(
            text = linked?.let { "Gekoppeld met ${it.name}" } ?: "Nog geen rooster gekoppeld",
            color = VelvaraTheme.colors.ink,
            style = MaterialTheme.typography.titleLarge,
        )
        val scrapedAt = container.auth.cachedUser()?.scrapedAt
        Text(
            text = if (linked == null) {
                "Kies hieronder je platform en plak je iCal-link."
            } else {
                "Bijgewerkt ${formatIsoDateTime(scrapedAt) ?: "onbekend"}"
            },
            color = VelvaraTheme.colors.inkSoft,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Whether [platform] is linked in [roster] (Magister through any of its three ways). */
internal fun isLinked(roster: RosterStateDto?, platform: String): Boolean = when (platform) {
    "zermelo" -> roster?.zermeloLinked == true
    "somtoday" -> roster?.somtodayLinked == true
    "magister" -> roster != null && (roster.magisterLinked || roster.magisterIcalLinked || roster.magisterHtmlUpload)
    else -> false
}

/** Hides the personal token in an iCal link: scheme and host stay, then the last four characters. */
internal fun maskIcalUrl(url: String): String {
    val trimmed = url.trim()
    val scheme = trimmed.substringBefore("://", "")
    val host = trimmed.substringAfter("://").substringBefore('/')
    val prefix = if (scheme.isEmpty()) host else "$scheme://$host"
    return "$prefix/••••••${trimmed.takeLast(4)}"
}
