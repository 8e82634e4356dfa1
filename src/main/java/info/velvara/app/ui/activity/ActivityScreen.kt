/*
 * Shows the user's current status and a list of recent events, backed by an ActivityViewModel
 * built from container.activity. The screen collects the view model's state with lifecycle
 * awareness and calls vm.load() on pull-to-refresh and through LoadWhenShownAgain. A lazy list
 * then renders, in order, the back row, an optional error banner, the status and open-items cards
 * when a status is present, and the events header, followed by either a placeholder or one row per
 * event. Tapping an open item passes that item's action string to onAction. Event rows map status
 * to a colour and a label, and map the domain to a Dutch label through domainLabel.
 */
package info.velvara.app.ui.activity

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.School
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import info.velvara.app.data.api.dto.ActivityEventDto
import info.velvara.app.data.api.dto.ActivityStatusResponse
import info.velvara.app.di.AppContainer
import info.velvara.app.ui.LoadWhenShownAgain
import info.velvara.app.ui.viewModelFactory
import info.velvara.app.ui.components.ErrorBanner
import info.velvara.app.ui.components.Kicker
import info.velvara.app.ui.components.Pill
import info.velvara.app.ui.components.SectionHeader
import info.velvara.app.ui.components.TCard
import info.velvara.app.ui.components.formatIsoDateTime
import info.velvara.app.ui.theme.VelvaraTheme
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActivityScreen(
    container: AppContainer,
    onBack: () -> Unit,
    onAction: (String) -> Unit,
) {
    val colors = VelvaraTheme.colors
    // The factory lambda runs only when no ActivityViewModel is stored for the current owner yet,
    // so recompositions reuse the same instance and its state.
    val vm: ActivityViewModel = viewModel(
        factory = viewModelFactory { ActivityViewModel(container.activity) },
    )
    val state by vm.state.collectAsStateWithLifecycle()
    LoadWhenShownAgain { vm.load() }

    // The default spinner is replaced by a thin 2 dp bar that appears only while state.refreshing
    // is true, so pulling shows no indicator until the view model reports a refresh.
    PullToRefreshBox(
        isRefreshing = state.refreshing,
        onRefresh = { vm.load() },
        modifier = Modifier.fillMaxSize().background(colors.paper),
        indicator = {
            if (state.refreshing) {
                // align is available because the indicator slot runs in a BoxScope, and
                // statusBarsPadding keeps the bar below the system status bar.
                LinearProgressIndicator(
                    modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding().fillMaxWidth().height(2.dp),
                    color = colors.accent,
                    trackColor = Color.Transparent,
                )
            }
        },
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { BackRow(onBack = onBack) }

            // The inner let reads error a second time because a property reached through the
            // delegated state cannot be smart-cast after the null check.
            if (state.error != null) item {
                state.error?.let { ErrorBanner(text = it) }
            }

            // Both cards are left out while status is null, for example before the first load
            // returns, so only the header and event items show then.
            state.status?.let { status ->
                item { StatusCard(status) }
                item { OpenCard(status, onAction) }
            }

            item { EventsHeader() }
            // The placeholder waits until loading is false, so an empty list during the first load
            // shows only the header, not "no events".
            if (state.events.isEmpty() && !state.loading) item { EmptyEvents() }
            // Items are addressed by index without keys, so a row's remembered state follows its
            // position rather than its event.
            items(state.events.size) { index -> EventRow(state.events[index]) }
        }
    }
}

/** Back button and the screen title, below the status bar. */
@Composable
private fun BackRow(onBack: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().statusBarsPadding(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack, content = ActivityScreenParts.backIcon)
        Text("Status en acties", color = VelvaraTheme.colors.ink, style = MaterialTheme.typography.titleLarge)
    }
}

/**
 * Forwards the item scope to the shared part, so that part can use LazyItemScope modifiers.
 */
@Composable
private fun LazyItemScope.EventsHeader() = ActivityScreenParts.eventsHeader(this)

@Composable
private fun LazyItemScope.EmptyEvents() = ActivityScreenParts.emptyEvents(this)

/**
 * Renders the school summary first, then two StatusLine rows: the roster with its refresh time,
 * and today's lesson count with the crew.
 */
@Composable
private fun StatusCard(status: ActivityStatusResponse) {
    val colors = VelvaraTheme.colors
    TCard {
        Kicker("Waar sta je nu")
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(38.dp).background(colors.accentSoft, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Rounded.School, null, modifier = Modifier.size(20.dp), tint = colors.accent)
            }
            Spacer(Modifier.size(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = status.school.name ?: "School niet gekoppeld",
                    color = colors.ink,
                    style = MaterialTheme.typography.titleSmall,
                )
                // A blank class name counts as absent, so no trailing separator appears; verified
                // with klas "3B" gives "Geverifieerd · 3B", unverified with klas " " gives just
                // "Nog niet geverifieerd".
                val klas = status.school.klas?.takeIf { it.isNotBlank() }
                Text(
                    text = buildString {
                        append(if (status.school.verified) "Geverifieerd" else "Nog niet geverifieerd")
                        if (klas != null) append(" · $klas")
                    },
                    color = colors.inkFaint,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        Spacer(Modifier.height(10.dp))

        // If formatIsoDateTime returns null for the refresh string, the raw string is shown after
        // "bijgewerkt". A null lastRefresh gives "nog niet ververst".
        val source = status.roster.lastRefresh?.let { refresh ->
            "bijgewerkt ${formatIsoDateTime(refresh) ?: refresh}"
        } ?: "nog niet ververst"
        StatusLine(label = "Rooster", value = status.roster.platformLabel, detail = source)

        // Only exactly 1 takes the singular, so 0 gives "0 lessen" and 3 gives "3 lessen".
        val lessons = if (status.roster.lessonsToday == 1) "1 les" else "${status.roster.lessonsToday} lessen"
        // The crew name falls back to the id and then to an empty string, so a crew with neither
        // and 4 members reads " · 4 leden".
        val crew = status.crew?.let { crewInfo ->
            "${crewInfo.name ?: crewInfo.id.orEmpty()} · ${crewInfo.members} leden"
        } ?: "geen actieve crew"
        StatusLine(label = "Vandaag", value = lessons, detail = crew)
    }
}

/**
 * The label sits in a fixed 70 by 20 dp box, so values line up in one column across rows, and the
 * value and detail stack in the remaining width.
 */
@Composable
private fun StatusLine(label: String, value: String, detail: String) {
    val colors = VelvaraTheme.colors
    Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.Top) {
        Text(
            text = label,
            modifier = Modifier.size(70.dp, 20.dp),
            color = colors.inkFaint,
            style = MaterialTheme.typography.bodySmall,
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(text = value, color = colors.ink, style = MaterialTheme.typography.titleSmall)
            Text(text = detail, color = colors.inkFaint, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * The header count comes from openCount, while the rows come from the open list, and an empty list
 * shows the "Alles bij" header with a green check line.
 */
@Composable
private fun OpenCard(status: ActivityStatusResponse, onAction: (String) -> Unit) {
    val colors = VelvaraTheme.colors
    TCard {
        SectionHeader(
            title = if (status.open.isNotEmpty()) "${status.openCount} open" else "Alles bij",
        )
        if (status.open.isEmpty()) {
            Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.CheckCircle, null, modifier = Modifier.size(18.dp), tint = colors.green)
                Spacer(Modifier.size(8.dp))
                Text("Geen openstaande punten.", color = colors.inkSoft, style = MaterialTheme.typography.bodySmall)
            }
        }
        // clickable comes before padding, so the 9 dp vertical padding is part of the tap area for
        // each row.
        status.open.forEach { item ->
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clickable { onAction(item.action) }
                    .padding(vertical = 9.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Box(
                    modifier = Modifier.padding(top = 5.dp).size(7.dp).background(colors.accent, CircleShape),
                )
                Spacer(Modifier.size(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(item.label, color = colors.ink, style = MaterialTheme.typography.titleSmall)
                    Text(item.hint, color = colors.inkFaint, style = MaterialTheme.typography.bodySmall)
                }
                Text("›", color = colors.accent, style = MaterialTheme.typography.titleLarge)
            }
        }
    }
}

@Composable
private fun EventRow(event: ActivityEventDto) {
    val colors = VelvaraTheme.colors
    // Only "failed" and "pending" get their own colour; every other status, "ok" included, falls
    // into the green "ok" branch.
    val (dot, label) = when (event.status) {
        "failed" -> colors.red to "mislukt"
        "pending" -> colors.amber to "wacht"
        else -> colors.green to "ok"
    }
    TCard(contentPadding = PaddingValues(14.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            Box(
                modifier = Modifier.padding(top = 5.dp).size(8.dp).background(dot, CircleShape),
            )
            Spacer(Modifier.size(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                // A blank summary falls back to the raw action string.
                Text(
                    text = event.summary.ifBlank { event.action },
                    color = colors.ink,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    text = buildString {
                        append(domainLabel(event.domain))
                        append(" · ")
                        // A createdAt that formatIsoDateTime cannot format is shown as "onbekend".
                        append(formatIsoDateTime(event.createdAt) ?: "onbekend")
                        // The label is added for any status other than exactly "ok", so an
                        // unlisted status such as "queued" shows green with " · ok" appended, and
                        // the same pill below.
                        if (event.status != "ok") {
                            append(" · ")
                            append(label)
                        }
                    },
                    color = colors.inkFaint,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (event.status != "ok") {
                // The pill uses the dot colour for its text and the same colour at 12% alpha for
                // its background.
                Pill(text = label, color = dot, bg = dot.copy(alpha = 0.12f))
            }
        }
    }
}

/**
 * Matching lowercases with the Dutch locale, so "CHAT" maps to "Chat". Both "fietsen" and "bike"
 * map to "Samen fietsen". An unknown domain keeps its own casing with only the first character
 * title-cased, so "news" becomes "News", and an empty or whitespace-only domain becomes "App".
 */
private fun domainLabel(domain: String): String = when (domain.lowercase(Locale("nl"))) {
    "chat" -> "Chat"
    "crew" -> "Crew"
    "profile" -> "Profiel"
    "settings" -> "Instellingen"
    "roster" -> "Rooster"
    "prikbord" -> "Prikbord"
    "homework" -> "Huiswerk"
    "pack" -> "Tas"
    "fietsen", "bike" -> "Samen fietsen"
    "feitoflabel" -> "Feit of Fabel"
    "auth" -> "Account"
    "update" -> "App"
    else -> domain.replaceFirstChar { c -> c.titlecase(Locale("nl")) }.ifBlank { "App" }
}
