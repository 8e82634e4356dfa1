/*
 * Renders the bag-packing flow, which walks through the lessons of one school day one at a time
 * and lets the user tick, add and remove items per lesson. All data comes from PackViewModel's
 * state flow, and every user action is forwarded to a model method, so the screen keeps no list
 * data of its own. The only local state is the text being typed and the running total of a
 * horizontal drag. The body picks one of four views in a fixed order: loading, empty, finished
 * summary, or the current lesson card. Closing always goes through the shared done lambda, so
 * model.flush() runs before onClose.
 */
package info.velvara.app.ui.pack

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Backpack
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import info.velvara.app.di.AppContainer
import info.velvara.app.ui.LoadWhenShownAgain
import info.velvara.app.ui.viewModelFactory
import info.velvara.app.ui.components.BannerTone
import info.velvara.app.ui.components.EmptyState
import info.velvara.app.ui.components.HandText
import info.velvara.app.ui.components.InlineBanner
import info.velvara.app.ui.components.Kicker
import info.velvara.app.ui.components.LoadingCard
import info.velvara.app.ui.components.OfflineBanner
import info.velvara.app.ui.components.OutlineButton
import info.velvara.app.ui.components.Pill
import info.velvara.app.ui.components.PrimaryButton
import info.velvara.app.ui.components.TCard
import info.velvara.app.ui.components.TTextField
import info.velvara.app.ui.theme.VelvaraTheme
import kotlin.math.abs

// Full-screen flow to pack the bag, one lesson at a time. Each lesson's list is either
// shared by every school day ("Altijd") or specific to a single day.
@Composable
fun PackScreen(
    container: AppContainer,
    onClose: () -> Unit,
    onOpenRoster: () -> Unit,
) {
    // viewModel() returns the instance already held by the current ViewModelStoreOwner, so the
    // factory lambda only runs when none exists yet; recomposition and rotation keep the same
    // model and its state.
    val model: PackViewModel = viewModel(factory = viewModelFactory { PackViewModel(container.auth, container.pack) })
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so the
    // screen stops observing the model while it is in the background.
    val ui by model.state.collectAsStateWithLifecycle()
    LoadWhenShownAgain { model.load() }
    // The typed text lives only in this composable, not in the model, so nothing reaches the model
    // until the add button is pressed.
    var newItem by remember { mutableStateOf("") }
    // Flush the current list before closing.
    val done: () -> Unit = {
        model.flush()
        onClose()
    }

    // When the displayed lesson changes (next/previous or arriving after load),
    // clear the "add item" field, so a typed-but-not-added item doesn't follow along.
    LaunchedEffect(ui.index) { newItem = "" }

    val colors = VelvaraTheme.colors
    // Pixels dragged horizontally since the current gesture began: positive means rightward,
    // negative leftward. It is kept outside pointerInput so both drag callbacks share it, and
    // onDragEnd resets it to zero.
    var dragTotal by remember { mutableStateOf(0f) }
    // imePadding shrinks the column when the keyboard opens, which keeps the add-item field above
    // it.
    Column(
        Modifier
            .fillMaxSize()
            .background(colors.paper)
            .statusBarsPadding()
            .imePadding(),
    ) {
        // Top bar
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Uses done rather than onClose, so closing from the top bar also calls model.flush().
            IconButton(onClick = done) {
                Icon(Icons.Rounded.Close, null, tint = colors.inkSoft)
            }
            Column(Modifier.weight(1f)) {
                Kicker("Tas")
                Text(
                    "Tas inpakken",
                    style = MaterialTheme.typography.headlineMedium,
                    color = colors.ink,
                )
            }
            // The counter is 1-based for display: index 0 of 5 subjects shows "1 / 5". It is
            // hidden once done is set, because the summary replaces the stepper.
            if (ui.subjects.isNotEmpty() && !ui.done) {
                Text(
                    "${ui.index + 1} / ${ui.subjects.size}",
                    style = MaterialTheme.typography.labelLarge,
                    color = colors.inkSoft,
                    modifier = Modifier.padding(end = 12.dp),
                )
            }
        }

        when {
            // The branches are checked top to bottom. Skeleton cards appear only while loading
            // with nothing to show yet. If subjects already exist during a reload, the flow falls
            // through and keeps showing the existing lesson card.
            ui.loading && ui.subjects.isEmpty() -> {
                Column(
                    Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    LoadingCard(lines = 4)
                    LoadingCard(lines = 3)
                }
            }

            // Reached when loading has finished (or subjects exist) but there is no day or no
            // lesson. The done and else branches below can therefore assume a non-null day and at
            // least one subject.
            ui.day == null || ui.subjects.isEmpty() -> {
                EmptyState(
                    icon = Icons.Rounded.Backpack,
                    title = "Geen les gevonden",
                    message = ui.error ?: "Er staat niets in je rooster voor vandaag of de volgende schooldag.",
                    actionLabel = "Rooster bekijken",
                    onAction = onOpenRoster,
                )
            }

            // The summary only appears when there are subjects, because the branch above catches
            // the empty case first.
            ui.done ->
                PackDone(
                    state = ui,
                    onRestart = {
                        model.restart()
                    },
                    onClose = done,
                )

            else ->
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 20.dp)
                        .padding(bottom = 28.dp)
                        .navigationBarsPadding(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    ui.notice?.let { InlineBanner(it, tone = BannerTone.WARNING) { model.dismissNotice() } }
                    // When the state came from the cache, the banner's retry action is wired to
                    // model.load.
                    if (ui.fromCache) OfflineBanner(model::load)

                    // Tapping a segment jumps straight to that lesson through model.goTo, so the
                    // user can skip forward or back without swiping.
                    ProgressSegments(ui.subjects.size, ui.index) { i -> model.goTo(i) }

                    // If the model reports no current lesson, only the banners and the progress
                    // bar are drawn.
                    val current = ui.current
                    if (current != null) {
                        Box(
                            Modifier.pointerInput(ui.index) {
                                detectHorizontalDragGestures(
                                    onDragEnd = {
                                        if (abs(dragTotal) > 90f) {
                                            if (dragTotal > 0) model.previous() else model.next()
                                        }
                                        dragTotal = 0f
                                    },
                                    onHorizontalDrag = { change, amount ->
                                        change.consume()
                                        dragTotal += amount
                                    },
                                )
                            },
                        ) {
                            TCard {
                                // The empty branch has already excluded a null day. The fallback
                                // exists only because the nullable property cannot be smart-cast
                                // through the state delegate.
                                Kicker(ui.day?.label ?: "Vandaag")
                                Row(verticalAlignment = Alignment.Bottom) {
                                    // A lesson without a start time shows an em dash, which keeps
                                    // the row height and alignment the same.
                                    Text(
                                        current.start ?: "—",
                                        style = MaterialTheme.typography.headlineMedium,
                                        color = colors.accent,
                                    )
                                    Spacer(Modifier.width(8.dp))
                                    // The room label is left out entirely when it is blank, so no
                                    // bare "lokaal" text appears.
                                    if (current.room.isNotBlank()) {
                                        Text(
                                            "lokaal ${current.room}",
                                            style = MaterialTheme.typography.labelLarge,
                                            color = colors.inkFaint,
                                            modifier = Modifier.padding(bottom = 3.dp),
                                        )
                                    }
                                }
                                Text(
                                    current.name,
                                    style = MaterialTheme.typography.headlineLarge,
                                    color = colors.ink,
                                )
                                Spacer(Modifier.height(4.dp))

                                // Toggle: altijd (one list) | only this dag (day-specific).
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    // Exactly one pill is highlighted, chosen by current.perDay:
                                    // false highlights "Altijd", true highlights the day pill.
                                    // Each tap only calls the model; the highlight changes once
                                    // the model's state changes.
                                    Pill("Altijd",
                                        Modifier.clickable { model.useAlwaysList() },
                                        color = if (!current.perDay) colors.onAccent else colors.inkSoft,
                                        bg = if (!current.perDay) colors.accent else colors.chip)
                                    // A blank day label falls back to "Deze dag". The word is
                                    // lowercased and then its first letter capitalised, so
                                    // "MAANDAG" becomes "maandag" and then "Maandag" on the pill.
                                    val dayWord = current.dayLabel.ifBlank { "Deze dag" }.lowercase()
                                    val dayPillLabel = dayWord.replaceFirstChar { it.titlecase() }
                                    Pill(dayPillLabel,
                                        Modifier.clickable { model.useDayList() },
                                        color = if (current.perDay) colors.onAccent else colors.inkSoft,
                                        bg = if (current.perDay) colors.accent else colors.chip)
                                }
                                Text(
                                    if (current.perDay) "Deze lijst geldt alleen voor ${current.dayLabel.lowercase()}."
                                    else "Dezelfde lijst elke schooldag. Tik op de dag voor een aparte lijst.",
                                    style = MaterialTheme.typography.bodySmall, color = colors.inkFaint,
                                )

                                Spacer(Modifier.height(6.dp))
                                // Items are identified by their position, so toggle and removeItem
                                // receive the list index i rather than the item name.
                                current.items.forEachIndexed { i, entry ->
                                    Row(
                                        Modifier
                                            .fillMaxWidth()
                                            .padding(vertical = 2.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Checkbox(
                                            checked = entry.checked,
                                            onCheckedChange = { model.toggle(i) },
                                            colors =
                                                CheckboxDefaults.colors(
                                                    checkedColor = colors.accent,
                                                    uncheckedColor = colors.lineStrong,
                                                    checkmarkColor = colors.onAccent,
                                                ),
                                        )
                                        // Checked items are struck through and faded, so it is
                                        // clear what is still missing.
                                        Text(
                                            entry.name,
                                            style = MaterialTheme.typography.bodyLarge,
                                            color = if (entry.checked) colors.inkFaint else colors.ink,
                                            textDecoration = if (entry.checked) TextDecoration.LineThrough else TextDecoration.None,
                                            modifier = Modifier.weight(1f),
                                        )
                                        IconButton(onClick = { model.removeItem(i) }) {
                                            Icon(
                                                Icons.Rounded.Delete,
                                                "verwijder ${entry.name}",
                                                tint = colors.inkFaint,
                                            )
                                        }
                                    }
                                }
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(top = 6.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    TTextField(
                                        value = newItem,
                                        onValueChange = { newItem = it.take(60) },
                                        placeholder = "Item toevoegen...",
                                        modifier = Modifier.weight(1f),
                                    )
                                    Spacer(Modifier.width(8.dp))
                                    IconButton(
                                        onClick = { model.addItem(newItem); newItem = "" },
                                        enabled = newItem.isNotBlank(),
                                    ) {
                                        Icon(Icons.Rounded.Add, "item toevoegen", tint = colors.accent)
                                    }
                                }
                            }
                        }
                        Spacer(Modifier.height(2.dp))
                        // On every lesson except the last, the button names the next subject. For
                        // example, with 3 subjects and index 1 it shows subject 2's name, while at
                        // index 2 it shows "Klaar". In both cases the button calls model.next.
                        val nextLabel =
                            if (ui.index < ui.subjects.lastIndex) {
                                "Volgende — ${ui.subjects[ui.index + 1].name}"
                            } else {
                                "Klaar"
                            }
                        PrimaryButton(nextLabel, model::next)
                        Text(
                            "Je lijst synchroniseert met je account op al je apparaten.",
                            style = MaterialTheme.typography.bodySmall,
                            color = colors.inkFaint,
                        )
                    }
                }
        }
    }
}

/**
 * Draws one equal-width bar per lesson, filled with the accent colour up to and including the
 * current index; with count 5 and index 2, the first three bars are filled. Each bar is tappable
 * and reports its own index through onGoTo. A count of zero produces an empty row.
 */
@Composable
private fun ProgressSegments(
    count: Int,
    index: Int,
    onGoTo: (Int) -> Unit,
) {
    val colors = VelvaraTheme.colors
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (i in 0 until count) {
            Box(
                Modifier
                    .weight(1f)
                    .height(6.dp)
                    .background(if (i <= index) colors.accent else colors.line, RoundedCornerShape(3.dp))
                    .clickable { onGoTo(i) },
            )
        }
    }
}

/**
 * Shows the completion summary: the overall total of packed items, then one row per subject with
 * its checked and total counts. "Opnieuw bekijken" hands control back to the caller's onRestart,
 * and the "Sluiten" text calls onClose, which PackScreen wires to the flushing done lambda.
 */
@Composable
private fun PackDone(
    state: PackUiState,
    onRestart: () -> Unit,
    onClose: () -> Unit,
) {
    val colors = VelvaraTheme.colors
    Column(
        Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .size(74.dp)
                .background(colors.greenSoft, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Rounded.Check, null, tint = colors.green, modifier = Modifier.size(38.dp))
        }
        Spacer(Modifier.height(18.dp))
        Text(
            "Tas is klaar.",
            style = MaterialTheme.typography.headlineLarge,
            color = colors.ink,
        )
        // Both totals come straight from the state; this screen does not add up the per-subject
        // counts itself.
        HandText("${state.totalChecked} van ${state.totalItems} items ingepakt")
        Spacer(Modifier.height(18.dp))
        TCard {
            for (s in state.subjects) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(s.name, style = MaterialTheme.typography.bodyMedium, color = colors.ink)
                    // A subject counts as complete only when every item is checked. A subject with
                    // no items shows "0/0" and is therefore also shown in green.
                    val complete = s.checked == s.total
                    Text(
                        "${s.checked}/${s.total}",
                        style = MaterialTheme.typography.labelLarge,
                        color = if (complete) colors.green else colors.inkFaint,
                    )
                }
            }
        }
        Spacer(Modifier.height(20.dp))
        OutlineButton("Opnieuw bekijken", onRestart)
        Spacer(Modifier.height(8.dp))
        Text(
            "Sluiten",
            style = MaterialTheme.typography.labelLarge,
            color = colors.accent,
            modifier = Modifier.clickable { onClose() }.padding(10.dp),
        )
    }
}
