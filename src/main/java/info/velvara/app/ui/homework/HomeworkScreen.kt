/*
 * Renders the homework list: HomeworkScreen gets a HomeworkViewModel built from the container's
 * homework dependency, collects its UI state and lays out one scrolling column. The column holds a
 * header, optional error and notice banners, a summary card and one section per day. Every user
 * action (refresh, PDF import, the class-sharing switch, ticking items and bring items) goes to
 * the view model, whose new state recomposes the screen. The composables here hold no state of
 * their own apart from the file-picker launcher. SummaryCard and HomeworkCard only render state,
 * and the private helpers at the end turn type and time strings into labels, colours and a time
 * range.
 */
package info.velvara.app.ui.homework

import android.content.Intent
import android.net.Uri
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.OpenInNew
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import info.velvara.app.data.api.dto.HomeworkBringItemDto
import info.velvara.app.data.api.dto.HomeworkItemDto
import info.velvara.app.di.AppContainer
import info.velvara.app.ui.viewModelFactory
import info.velvara.app.ui.components.OutlineButton
import info.velvara.app.ui.components.Pill
import info.velvara.app.ui.components.TCard
import info.velvara.app.ui.components.clock
import info.velvara.app.ui.components.formatIsoDate
import info.velvara.app.ui.theme.VelvaraTheme
import java.time.LocalTime
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeworkScreen(container: AppContainer, onBack: () -> Unit) {
    // The factory lambda runs only when no HomeworkViewModel exists yet for the current
    // ViewModelStoreOwner, so container.homework is read once and the same instance survives
    // recomposition and configuration changes.
    val vm: HomeworkViewModel = viewModel(
        factory = viewModelFactory { HomeworkViewModel(container.homework) }
    )
    // Collection pauses while the lifecycle is below STARTED; reading through the delegate makes
    // every part of this composable that touches state recompose when the view model emits.
    val state by vm.state.collectAsStateWithLifecycle()
    // Captured once here so the import callback and the URL opener below can use it from inside
    // their lambdas.
    val context = LocalContext.current

    // The pull gesture calls vm.load(), and the refreshing look is driven only by
    // state.refreshing, so it lasts exactly as long as the view model keeps that flag set.
    PullToRefreshBox(
        isRefreshing = state.refreshing,
        onRefresh = { vm.load() },
        modifier = Modifier
            .fillMaxSize()
            .background(VelvaraTheme.colors.paper),
        indicator = {
            if (state.refreshing) {
                // Replaces the default circular spinner with a 2dp bar just under the status bar;
                // the transparent track leaves only the moving accent bar visible, and nothing is
                // drawn when not refreshing.
                LinearProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .statusBarsPadding()
                        .fillMaxWidth()
                        .height(2.dp),
                    color = VelvaraTheme.colors.accent,
                    trackColor = Color.Transparent,
                )
            }
        },
    ) {
        // The 40dp bottom padding keeps the last card clear of the screen edge; 10dp spacing
        // separates every item, headers included.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Navigation is left to the caller through onBack; this screen does not pop
                    // anything itself.
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Rounded.ArrowBack,
                            contentDescription = "Terug",
                            tint = VelvaraTheme.colors.ink,
                        )
                    }
                    Text("Huiswerk", style = MaterialTheme.typography.titleLarge, color = VelvaraTheme.colors.ink)
                }
            }
            // The banner item exists only while state.error is non-null, and the message is capped
            // at two lines with an ellipsis so a long error cannot push the list down.
            state.error?.let { err ->
                item {
                    val colors = VelvaraTheme.colors
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(colors.red.copy(alpha = 0.12f), RoundedCornerShape(10.dp))
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Rounded.ErrorOutline, contentDescription = null,
                            modifier = Modifier.size(15.dp),
                            tint = colors.red,
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            text = err,
                            style = MaterialTheme.typography.labelSmall,
                            color = colors.red,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            // The whole notice row is clickable and triggers the same vm.load() as
            // pull-to-refresh; weight(1f) lets the text wrap across the full row width.
            state.notice?.let { notice ->
                item {
                    val colors = VelvaraTheme.colors
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(colors.accentSoft, RoundedCornerShape(10.dp))
                            .padding(horizontal = 12.dp, vertical = 10.dp)
                            .clickable { vm.load() },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = notice,
                            style = MaterialTheme.typography.labelSmall,
                            color = colors.ink,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
            // While loading, only this placeholder follows the header and banners, so the summary
            // card, the import button and all day sections are absent until loading ends.
            if (state.initialLoading) {
                item {
                    TCard {
                        Text(
                            "Huiswerk laden…",
                            style = MaterialTheme.typography.bodySmall,
                            color = VelvaraTheme.colors.inkFaint,
                        )
                    }
                }
            } else {
                item {
                    // OpenDocument takes an array of MIME types and returns null when the user
                    // backs out of the picker, hence the null check before handing the uri and
                    // context to vm.import.
                    val pdfPicker = rememberLauncherForActivityResult(
                        contract = ActivityResultContracts.OpenDocument()
                    ) { uri -> if (uri != null) vm.import(context, uri) }
                    // The whole state is passed in; SummaryCard reads coveredTo, sharedCount,
                    // lastUpload, classSharing and saving from it.
                    SummaryCard(
                        state = state,
                        onImport = { pdfPicker.launch(arrayOf("application/pdf")) },
                        onSharing = { vm.setSharing(it) },
                    )
                }

                // Only days with at least one item that carries homework or things to bring
                val sections = state.groups.filter { group ->
                    group.items.any { it.hasHomework || !it.homeworkText.isNullOrBlank() || it.bringItems.isNotEmpty() }
                }
                // The empty card shows both when there are no groups and when every group holds
                // only items without homework text, the homework flag or things to bring.
                if (sections.isEmpty()) {
                    item {
                        TCard {
                            Text("Nog geen huiswerk", style = MaterialTheme.typography.titleSmall, color = VelvaraTheme.colors.ink)
                            Spacer(Modifier.height(4.dp))
                            Text(
                                text = "Importeer eerst je afsprakenlijst. Het rooster hoeft niet.",
                                style = MaterialTheme.typography.bodySmall,
                                color = VelvaraTheme.colors.inkFaint,
                            )
                        }
                    }
                }
                // LazyColumn requires keys unique across the whole list and throws on duplicates,
                // so dateKey must be unique per group and item ids unique across all shown days.
                sections.forEach { section ->
                    item(key = "header-${section.dateKey}") {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The group's label: "Vandaag", "Morgen", "Overmorgen" or the long
                            // date ("Onbekende dag" when the key does not parse).
                            Text(
                                text = section.label,
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.labelSmall,
                                color = VelvaraTheme.colors.inkSoft,
                                letterSpacing = 1.2.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // Counts items not yet done that pass the same homework test as the
                            // section filter; for example three such items with one ticked gives
                            // "2 open", and the label is hidden when the count is zero.
                            val open = section.items.count { !it.done && (it.hasHomework || !it.homeworkText.isNullOrBlank() || it.bringItems.isNotEmpty()) }
                            if (open > 0) {
                                Text(
                                    text = "$open open",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = VelvaraTheme.colors.inkFaint,
                                )
                            }
                        }
                    }
                    // This predicate matches the one used to build sections, so every listed day
                    // has at least one card under its header; changing one without the others can
                    // leave empty headers or wrong counts.
                    section.items
                        .filter { it.hasHomework || !it.homeworkText.isNullOrBlank() || it.bringItems.isNotEmpty() }
                        .forEach { homework ->
                            item(key = "item-${homework.id}") {
                                // toggleDone receives the whole item and toggleBring the tapped
                                // bring entry; the card itself never changes their state.
                                HomeworkCard(
                                    item = homework,
                                    onToggleDone = { vm.toggleDone(homework) },
                                    onToggleBring = { vm.toggleBring(homework, it) },
                                    onOpenUrl = { url ->
                                        runCatching {
                                            // runCatching absorbs the exception startActivity
                                            // throws when no app can handle the URL, so such a tap
                                            // simply does nothing.
                                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                        }
                                    },
                                )
                            }
                        }
                }
            }
        }
    }
}

@Composable
private fun SummaryCard(
    state: HomeworkUiState,
    onImport: () -> Unit,
    onSharing: (Boolean) -> Unit,
) {
    TCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .background(VelvaraTheme.colors.accentSoft, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Rounded.Description, contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = VelvaraTheme.colors.accent,
                )
            }
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                // Title priority: a coveredTo date gives "Bijgewerkt t/m" with the formatted date
                // (raw string if it cannot be formatted); otherwise a positive sharedCount gives
                // the class line; otherwise the no-list text.
                Text(
                    text = state.coveredTo?.let { "Bijgewerkt t/m ${formatIsoDate(it) ?: it}" }
                        ?: if (state.sharedCount > 0) "Huiswerk van je klas" else "Nog geen afsprakenlijst",
                    style = MaterialTheme.typography.titleSmall,
                    color = VelvaraTheme.colors.ink,
                )
                // Joins the uploader and the class count with a middle dot only when both are
                // present; for example a blank uploader and sharedCount 2 yields "2 van je klas",
                // and when neither applies the import prompt is shown instead.
                val details = buildString {
                    state.lastUpload?.uploadedBy?.takeIf { it.isNotBlank() }?.let { append("via ").append(it) }
                    if (state.sharedCount > 0) {
                        if (isNotEmpty()) append(" · ")
                        append("${state.sharedCount} van je klas")
                    }
                }.ifEmpty { "Importeer je PDF of deel met je klas." }
                Text(
                    text = details,
                    style = MaterialTheme.typography.bodySmall,
                    color = VelvaraTheme.colors.inkFaint,
                )
            }
        }
        // The sharing row appears only when classSharing is known and sharing is either possible
        // or already switched on, so an enabled share that became unavailable still shows its
        // reason.
        state.classSharing?.let { classSharing ->
            if (classSharing.available || classSharing.enabled) {
                Spacer(Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "Deel met je klas",
                            style = MaterialTheme.typography.titleSmall,
                            color = VelvaraTheme.colors.ink,
                        )
                        Text(
                            text = if (classSharing.available) {
                                "Klasgenoten met dezelfde school en klas zien dit huiswerk."
                            } else {
                                // When sharing is not available, the server-provided reason is
                                // preferred, with a fixed fallback when it is null.
                                classSharing.reason ?: "Delen kan pas als je school en klas kloppen."
                            },
                            style = MaterialTheme.typography.bodySmall,
                            color = VelvaraTheme.colors.inkFaint,
                        )
                    }
                    // The switch shows the current enabled value and hands the requested new value
                    // to onSharing; it is greyed out while a save is in progress or when sharing
                    // is unavailable, which blocks double submissions.
                    Switch(
                        checked = classSharing.enabled,
                        onCheckedChange = onSharing,
                        enabled = classSharing.available && !state.saving,
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = VelvaraTheme.colors.onAccent,
                            checkedTrackColor = VelvaraTheme.colors.accent,
                        ),
                    )
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // The import button is always present in the summary, whether or not a list has been
        // imported before.
        OutlineButton(
            text = "Afsprakenlijst importeren",
            onClick = onImport,
        )
    }
}

/**
 * Draws one homework entry: the subject line with type and shared-by pills, a meta line of time,
 * teachers and room, the done checkbox, then homework text, bring items, links and a done label in
 * that order.
 */
@Composable
internal fun HomeworkCard(
    item: HomeworkItemDto,
    onToggleDone: () -> Unit,
    onToggleBring: (HomeworkBringItemDto) -> Unit,
    onOpenUrl: (String) -> Unit,
) {
    TCard {
        Row(verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A null or blank subject both fall back to "Les"; done items are struck
                    // through.
                    Text(
                        text = item.subject?.ifBlank { "Les" } ?: "Les",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                        color = VelvaraTheme.colors.ink,
                        textDecoration = if (item.done) TextDecoration.LineThrough else TextDecoration.None,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The pill is skipped when typeLabel returns null; its background is the same
                    // type colour at 13% alpha.
                    typeLabel(item.type)?.let { label ->
                        Spacer(Modifier.width(6.dp))
                        Pill(
                            text = label,
                            color = typeColor(item.type),
                            bg = typeColor(item.type).copy(alpha = 0.13f),
                        )
                    }
                    // Shown only for non-blank sharedBy, marking items that came from a classmate.
                    if (!item.sharedBy.isNullOrBlank()) {
                        Spacer(Modifier.width(6.dp))
                        Pill(
                            "Via ${item.sharedBy}",
                            color = VelvaraTheme.colors.inkSoft,
                            bg = VelvaraTheme.colors.chip,
                        )
                    }
                }
                // Blank or null parts are dropped before joining; for example times 8:30 to 9:20
                // with room "B12" and no teachers give the clock range and "lokaal B12" joined by
                // a middle dot.
                val meta = listOfNotNull(
                    item.startsAt.timeRange(item.endsAt).takeIf { it.isNotBlank() },
                    item.teachers?.takeIf { it.isNotBlank() },
                    item.room?.takeIf { it.isNotBlank() }?.let { "lokaal $it" },
                )
                if (meta.isNotEmpty()) {
                    Text(
                        text = meta.joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                        color = VelvaraTheme.colors.inkFaint,
                    )
                }
            }
            // The new checked value is ignored: the callback only asks the view model to toggle,
            // so the box reflects item.done once new state arrives.
            Checkbox(
                checked = item.done,
                onCheckedChange = { onToggleDone() },
                colors = CheckboxDefaults.colors(
                    checkedColor = VelvaraTheme.colors.green,
                    uncheckedColor = VelvaraTheme.colors.lineStrong,
                    checkmarkColor = VelvaraTheme.colors.onAccent,
                ),
            )
        }

        // The body text only counts as homework when the item is flagged as such
        val hw = item.homeworkText?.takeIf { it.isNotBlank() } ?: item.bodyText?.takeIf { it.isNotBlank() && item.hasHomework }
        // An item flagged hasHomework with blank text in both fields still gets a card, but
        // without this body line.
        if (!hw.isNullOrBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(hw, style = MaterialTheme.typography.bodyMedium, color = VelvaraTheme.colors.ink)
        }
        // Bring entries with a blank name are neither shown nor counted for the "Meenemen"
        // heading.
        val bringItems = item.bringItems.filter { it.name.isNotBlank() }
        if (bringItems.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text("Meenemen", style = MaterialTheme.typography.labelSmall, color = VelvaraTheme.colors.inkFaint)
            Spacer(Modifier.height(4.dp))
            bringItems.forEach { bring ->
                val confirmed = bring.status == "confirmed"
                // Only the exact status "confirmed" counts as packed; any other value, including
                // null, renders as still to bring, and tapping the row asks the view model to
                // toggle it.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onToggleBring(bring) }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A check icon in green marks packed items, a plus icon in the faint colour
                    // marks ones still to take.
                    Icon(
                        if (confirmed) Icons.Rounded.CheckCircle else Icons.Rounded.Add,
                        contentDescription = null,
                        modifier = Modifier.size(17.dp),
                        tint = if (confirmed) VelvaraTheme.colors.green else VelvaraTheme.colors.inkFaint,
                    )
                    Spacer(Modifier.width(7.dp))
                    Text(
                        text = bring.name,
                        style = MaterialTheme.typography.bodyMedium,
                        color = if (confirmed) VelvaraTheme.colors.ink else VelvaraTheme.colors.inkSoft,
                        textDecoration = if (confirmed) TextDecoration.LineThrough else TextDecoration.None,
                    )
                    if (confirmed) {
                        Spacer(Modifier.width(6.dp))
                        Text("in je tas", style = MaterialTheme.typography.labelSmall, color = VelvaraTheme.colors.green)
                    }
                }
            }
        }
        // Only strings starting with "http" (which includes https) are shown, at most the first
        // three, each opening the full URL through onOpenUrl.
        item.urls.filter { it.startsWith("http") }.take(3).forEach { url ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onOpenUrl(url) }
                    .padding(top = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Rounded.OpenInNew, contentDescription = null, modifier = Modifier.size(15.dp), tint = VelvaraTheme.colors.accent)
                Spacer(Modifier.width(6.dp))
                // The scheme is stripped and the text cut to 60 characters for display only; the
                // untrimmed url is what gets opened.
                Text(
                    text = url.removePrefix("https://").removePrefix("http://").take(60),
                    style = MaterialTheme.typography.bodySmall,
                    color = VelvaraTheme.colors.accent,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // A done item gets both the struck-through subject and this green footer.
        if (item.done) {
            Spacer(Modifier.height(6.dp))
            Text("Afgevinkt", style = MaterialTheme.typography.labelSmall, color = VelvaraTheme.colors.green)
        }
    }
}

/**
 * Matching is case-insensitive via Dutch-locale lowercasing; null or empty yields no pill, known
 * types map to fixed labels, and any other value is shown with its first letter capitalised, e.g.
 * "presentatie" becomes "Presentatie".
 */
private fun typeLabel(type: String?): String? = when (type?.lowercase(Locale("nl"))) {
    null, "" -> null
    "huiswerk" -> "Huiswerk"
    "proefwerk" -> "Proefwerk"
    "so" -> "SO"
    "tentamen" -> "Tentamen"
    "mondeling" -> "Mondeling"
    "informatie" -> "Info"
    else -> type.replaceFirstChar { it.titlecase(Locale("nl")) }
}

/**
 * Marked composable because it reads theme colours; test-like types are red, oral ones use the
 * accent, everything else including null gets inkSoft.
 */
@Composable
private fun typeColor(type: String?): Color = when (type?.lowercase(Locale("nl"))) {
    "proefwerk", "tentamen", "so" -> VelvaraTheme.colors.red
    "mondeling" -> VelvaraTheme.colors.accent
    else -> VelvaraTheme.colors.inkSoft
}

/**
 * Returns an empty string when the start cannot be parsed, which the meta line then drops; a
 * missing or unparsable end leaves just the start, otherwise both are formatted by clock and
 * joined with an en dash.
 */
private fun String?.timeRange(endsAt: String?): String {
    val start = this.parseTime() ?: return ""
    val end = endsAt.parseTime()
    val a = start.clock()
    return if (end != null) "$a–${end.clock()}" else a
}

// Accepts "H:mm" as well as "HH:mm"; anything unparsable yields null
private fun String?.parseTime(): LocalTime? {
    // Null, empty and whitespace-only input return null before any parsing is tried.
    if (isNullOrBlank()) return null
    // When the second character is a colon a zero is prepended, then only the first five
    // characters are kept, dropping any seconds: "9:30" and "9:30:00" become "09:30", and
    // "09:30:00" is cut to "09:30".
    val normalized = (if (length >= 4 && this[1] == ':') "0$this" else this).take(5)
    // LocalTime.parse expects ISO form, and any parse exception is turned into null instead of
    // being thrown to the caller.
    return runCatching { LocalTime.parse(normalized) }.getOrNull()
}
