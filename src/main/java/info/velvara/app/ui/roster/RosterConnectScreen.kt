/*
 * Runs roster connection in two views: an overview listing the platforms with the current roster
 * status, and a per-platform screen for linking, refreshing, disconnecting and, for Magister,
 * importing an HTML page. Both views get a RosterViewModel from viewModel with a factory built
 * from the AppContainer. Both collect its state with lifecycle awareness and lay out banners and
 * cards in a LazyColumn. The navigation's platform id is lowercased and matched against
 * rosterPlatforms: a known id opens the detail view, anything else the overview. Disconnecting
 * first raises a local flag that opens a confirmation dialog.
 */
package info.velvara.app.ui.roster

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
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
import info.velvara.app.di.AppContainer
import info.velvara.app.ui.LoadWhenShownAgain
import info.velvara.app.ui.components.Kicker
import info.velvara.app.ui.components.LoadingCard
import info.velvara.app.ui.components.OutlineButton
import info.velvara.app.ui.components.TCard
import info.velvara.app.ui.theme.VelvaraTheme
import info.velvara.app.ui.viewModelFactory
import kotlinx.coroutines.launch

/** The roster platforms a pupil can connect, in the order shown. */
internal val rosterPlatforms = listOf(
    PlatformInfo("zermelo", "Zermelo", "Koppel je rooster met de iCal-link uit het Zermelo-portaal.", "/help/rooster/zermelo"),
    PlatformInfo("somtoday", "Somtoday", "Koppel je rooster met de iCal-link uit Somtoday.", "/help/rooster/somtoday"),
    PlatformInfo("magister", "Magister", "Koppel met de iCal-link uit Magister, of importeer een opgeslagen roosterpagina.", "/help/rooster/magister"),
)

/**
 * Roster connection. Without a [platform] it lists the platforms (a tap goes to
 * [onConnectPlatform]); with a known platform it shows that platform's screen.
 */
@Composable
fun RosterConnectScreen(
    container: AppContainer,
    platform: String?,
    onBack: () -> Unit,
    onConnectPlatform: (String) -> Unit,
) {
    // Example: "Magister" lowercases to "magister" and opens the detail view, while null or
    // "teams" falls through to the overview. The return keeps the overview from drawing as well.
    if (platform != null && rosterPlatforms.any { it.id == platform.lowercase() }) {
        RosterPlatformScreen(container, platform, onBack)
        return
    }
    val vm = rosterViewModel(container)
    val state = vm.state.collectAsStateWithLifecycle()
    LoadWhenShownAgain { vm.load() }
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(VelvaraTheme.colors.paper),
        contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { RosterHeader("Rooster koppelen", onBack) }
        // The banner call yields a function of the item scope, which (this) then invokes.
        state.value.notice?.let { item { RosterNoticeBanner(it, vm, state)(this) } }
        state.value.error?.let { item { RosterErrorBanner(it)(this) } }
        // While loading, a placeholder card stands in for the status card.
        if (state.value.loading) item { LoadingCard() } else item { RosterStatusCardItem(container, state)(this) }
        item { Kicker("Kies je platform") }
        // key = info.id gives each platform card a stable identity in the lazy list.
        rosterPlatforms.forEach { info -> item(key = info.id) { PlatformCardItem(info, onConnectPlatform, state)(this) } }
        item { RosterInfoCardItem(state)(this) }
    }
}

/** One platform: its help, refresh and disconnect when linked, the iCal link, and for Magister the HTML import. */
@Composable
fun RosterPlatformScreen(container: AppContainer, platform: String, onBack: () -> Unit) {
    // An id matching no platform falls back to the first entry instead of failing.
    val info = rosterPlatforms.firstOrNull { it.id == platform.lowercase() } ?: rosterPlatforms.first()
    val vm = rosterViewModel(container)
    val state = vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the reveal choice across configuration changes. The dialog flag below
    // uses plain remember, so an open dialog does not survive recreation.
    val revealUrl = rememberSaveable { mutableStateOf(false) }
    val confirmDisconnect = remember { mutableStateOf(false) }
    // GetContent hands back null when the picker is closed without a choice, and then nothing
    // happens. A picked file runs pickHtml in the composition's scope, which is cancelled when
    // this screen leaves composition.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { pickHtml(context, uri, vm) }
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(VelvaraTheme.colors.paper),
        contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { RosterHeader(info.name, onBack) }
        state.value.notice?.let { item { RosterNoticeBanner(it, vm, state)(this) } }
        state.value.error?.let { item { RosterErrorBanner(it)(this) } }
        // Needs only the platform info and context, so it shows even while loading.
        item { RosterConnectItem(info, context) }
        if (state.value.loading) {
            item { LoadingCard() }
        } else {
            // The linked card with refresh and disconnect appears only when the roster is linked
            // to this platform.
            if (isLinked(state.value.roster, info.id)) {
                item { RosterLinkedItem(vm, info, state, confirmDisconnect) }
            }
            item { RosterConnectItem(info, state, revealUrl, vm) }
            if (info.id == "magister") {
                // The "text/html" MIME type limits the picker to HTML files.
                item { HtmlImportCard(uploading = state.value.uploading, onPick = { picker.launch("text/html") }) }
            }
        }
    }
    // Drawn outside the list, so it overlays the screen while the flag is set. Confirming clears
    // the flag and then disconnects. Dismissing or cancelling only clears it.
    if (confirmDisconnect.value) {
        AlertDialog(
            onDismissRequest = { confirmDisconnect.value = false },
            title = { Text("Rooster ontkoppelen?") },
            text = { Text("Je lessen verdwijnen uit de app. Wekker en pauzes werken pas weer als je opnieuw koppelt.") },
            confirmButton = {
                TextButton(onClick = { confirmDisconnect.value = false; vm.disconnect(info.id) }) {
                    Text("Ontkoppelen", color = VelvaraTheme.colors.red)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDisconnect.value = false }) { Text("Annuleren", color = VelvaraTheme.colors.ink) }
            },
            containerColor = VelvaraTheme.colors.surface,
        )
    }
}

@Composable
private fun rosterViewModel(container: AppContainer): RosterViewModel = viewModel(
    factory = viewModelFactory {
        // The factory runs only when the owner has no RosterViewModel yet. Otherwise viewModel
        // returns the existing instance.
        RosterViewModel(container.auth, container.roster, container.dndCoordinator, container.alarmCoordinator)
    },
)

/** Back button and title, below the status bar. */
@Composable
private fun RosterHeader(title: String, onBack: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().statusBarsPadding(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) {
            Icon(Icons.Rounded.ArrowBack, contentDescription = "Terug", tint = VelvaraTheme.colors.ink)
        }
        Text(title, color = VelvaraTheme.colors.ink, style = MaterialTheme.typography.titleLarge)
    }
}

/** Import of a roster page saved from the browser as an HTML file (up to 10 MB). */
@Composable
private fun HtmlImportCard(uploading: Boolean, onPick: () -> Unit) {
    TCard {
        Kicker("Rooster importeren")
        Spacer(Modifier.height(6.dp))
        Text(
            "Sla je roosterpagina op als HTML-bestand (max. 10 MB) en kies het hier.",
            color = VelvaraTheme.colors.inkSoft,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(10.dp))
        // Both the label and the loading state follow uploading, so the button shows progress
        // during an import.
        OutlineButton(
            text = if (uploading) "Bezig met importeren…" else "HTML-bestand kiezen",
            onClick = onPick,
            loading = uploading,
            icon = Icons.Rounded.UploadFile,
        )
    }
}
