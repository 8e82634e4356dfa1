/*
 * Shows the daily true-or-false statement screen, driven entirely by one view model's state. The
 * screen gets its view model through a factory built from container.feitOfFabel and collects the
 * state flow with lifecycle awareness. It then lays out a single LazyColumn: a header, optional
 * notice and error banners, then a spinner, an empty state or the statement card. After a vote it
 * adds feedback, followed by a submission item and a category filter with the statements that
 * filter keeps. Every user action goes back as a FofIntent through vm.onIntent, and the only
 * values the screen derives itself come from the current state snapshot.
 */
package info.velvara.app.ui.fof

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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import info.velvara.app.di.AppContainer
import info.velvara.app.ui.viewModelFactory
import info.velvara.app.ui.components.EmptyState
import info.velvara.app.ui.components.ErrorBanner
import info.velvara.app.ui.components.NoticeBanner
import info.velvara.app.ui.components.Pill
import info.velvara.app.ui.theme.VelvaraTheme

@Composable
fun FeitOfFabelScreen(container: AppContainer, onBack: () -> Unit) {
    // viewModel scopes the instance to the current ViewModelStoreOwner, so the factory lambda runs
    // only when no instance exists yet and later recompositions reuse the same view model.
    val vm: FeitOfFabelViewModel = viewModel(factory = viewModelFactory { FeitOfFabelViewModel(container.feitOfFabel) })
    // The State object is kept as well as the delegated value because FeitOfFabelSubmitItem below
    // receives the whole State rather than a snapshot.
    val state = vm.state.collectAsStateWithLifecycle()
    val s by state
    val statement = s.statement
    // Zonder uitslag van de server wordt "juist/onjuist" alleen afgeleid uit een
    // eerder uitgebrachte stem.
    val correct: Boolean? = s.result?.correct
        ?: if (s.alreadyVoted && statement?.isFact != null && s.votedFact != null) {
            // Example: isFact false and votedFact false gives true (guessed right), while
            // votedFact true gives false.
            statement.isFact == s.votedFact
        } else {
            // Null when the pupil has not voted or either answer is unknown; this hides the
            // feedback banner and changes the explanation heading to "Wat zegt de bron?".
            null
        }
    // The explanation carried by the server result wins over the one on the loaded statement; both
    // may be null, and then no explanation block is drawn.
    val explanation = s.result?.statement?.explanation ?: statement?.explanation

    // Background comes before the system-bar paddings, so the paper colour also fills the area
    // behind the status and navigation bars.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(VelvaraTheme.colors.paper)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 8.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // No trailing content here; the empty lambda leaves the right side of the header blank.
        item { HeaderBar(title = "Feit of fabel?", onBack = onBack, trailing = {}) }

        // The notice can be dismissed through an intent, but the error banner has no dismiss
        // action and stays as long as s.error is non-null.
        s.notice?.let { note ->
            item { NoticeBanner(text = note, onDismiss = { vm.onIntent(FofIntent.DismissNotice) }) }
        }
        s.error?.let { err ->
            item { ErrorBanner(text = err) }
        }

        when {
            // Loading is checked first, so the spinner replaces the card even when a statement is
            // already present; the fixed 260dp height keeps the layout from collapsing.
            s.loading -> item { Box(Modifier.fillMaxWidth().height(260.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = VelvaraTheme.colors.accent) } }
            // Without a statement the card and feedback are skipped, but the submit item and the
            // category filter below still render.
            statement == null -> item { EmptyState(symbol = "✨", title = "Geen stelling", message = "Er ligt vandaag geen stelling. Bekijk eerder verschenen stellingen hieronder.") }
            else -> {
                item {
                    // The whole card sits in one lazy item, so it scrolls as a single block.
                    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                        // The server leaves isFact out until the pupil has voted; only a known
                        // answer gets its FEIT/FABEL label.
                        if (statement.isFact != null) FofPill(label = if (statement.isFact == true) "FEIT" else "FABEL", if (statement.isFact == true) VelvaraTheme.colors.green else VelvaraTheme.colors.accent)
                        // A null statement text renders as an empty line; long text is cut to six
                        // lines with an ellipsis.
                        Text(
                            text = statement.statement.orEmpty(),
                            color = VelvaraTheme.colors.ink,
                            style = MaterialTheme.typography.headlineMedium,
                            maxLines = 6,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // A null or blank source is left out entirely rather than showing an empty
                        // "bron:" line.
                        statement.source?.takeIf { it.isNotBlank() }?.let {
                            Text(
                                text = "bron: $it",
                                color = VelvaraTheme.colors.inkFaint,
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // Both buttons take weight 1f and split the row evenly. Once alreadyVoted
                        // is true, neither reacts to clicks, and votedFact keeps the chosen one
                        // filled.
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            VoteButton(
                                text = "Juist", selected = s.votedFact == true, color = VelvaraTheme.colors.green,
                                enabled = !s.alreadyVoted, onClick = { vm.onIntent(FofIntent.Vote(true)) },
                                modifier = Modifier.weight(1f),
                            )
                            VoteButton(
                                text = "Onjuist", selected = s.votedFact == false, color = VelvaraTheme.colors.accent,
                                enabled = !s.alreadyVoted, onClick = { vm.onIntent(FofIntent.Vote(false)) },
                                modifier = Modifier.weight(1f),
                            )
                        }
                        // This row appears only when the server has returned a result.
                        s.result?.let { result ->
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                // The "Jij" value is green only when correct is true; a wrong or
                                // unknown outcome uses the accent colour. With no recorded vote it
                                // shows a dash.
                                ResultCell(
                                    label = "Jij",
                                    value = s.votedFact?.let { if (it) "Juist" else "Onjuist" } ?: "—",
                                    valueColor = if (correct == true) VelvaraTheme.colors.green else VelvaraTheme.colors.accent,
                                    modifier = Modifier.weight(1f),
                                )
                                // percentFact is inserted as it is, so 62 reads "62% juist"; without it a dash.
                                ResultCell(
                                    label = "Deelnemers",
                                    value = result.percentFact?.let { "$it% juist" } ?: "—",
                                    valueColor = VelvaraTheme.colors.ink,
                                    modifier = Modifier.weight(1f),
                                )
                            }
                        }
                    }
                }
                // Feedback na het stemmen.
                if (s.alreadyVoted) {
                    // Both parts of this item are conditional: the banner needs a known outcome
                    // and the explanation needs non-blank text. After a vote with neither, the
                    // item is empty.
                    item {
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            if (correct != null) {
                                // The dismiss callback does nothing, so this feedback banner stays
                                // for as long as the outcome is known.
                                NoticeBanner(
                                    text = if (correct) "Goed gezien — zo is het." else "Niet helemaal — zo zit het.",
                                    onDismiss = {},
                                )
                            }
                            explanation?.takeIf { it.isNotBlank() }?.let {
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .background(VelvaraTheme.colors.chip, RoundedCornerShape(20.dp))
                                        .testTag("fof-explanation")
                                        .padding(16.dp),
                                    verticalArrangement = Arrangement.spacedBy(6.dp),
                                ) {
                                    // The heading depends on whether the outcome could be
                                    // determined, not on whether an explanation exists.
                                    Text(
                                        text = if (correct != null) "Verklaring" else "Wat zegt de bron?",
                                        color = VelvaraTheme.colors.inkFaint,
                                        style = MaterialTheme.typography.labelLarge,
                                    )
                                    Text(
                                        text = it,
                                        color = VelvaraTheme.colors.ink,
                                        style = MaterialTheme.typography.bodyLarge,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // Eigen stelling indienen.
        item { FeitOfFabelSubmitItem(vm, state) }

        // Categorie-filter voor dit scherm.
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = "Stellingen uit",
                    color = VelvaraTheme.colors.inkFaint,
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.padding(horizontal = 4.dp),
                )
                // Horizontaal scrollbare filterrij.
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // "Alles" counts as selected when no category is chosen, and tapping it sends
                    // SelectCategory(null) to clear the filter.
                    item {
                        CategoryChip(
                            label = "Alles",
                            selected = s.selectedCategory == null,
                            onClick = { vm.onIntent(FofIntent.SelectCategory(null)) },
                        )
                    }
                    // Keys in a lazy list must be unique, so two categories sharing a slug would
                    // make Compose fail when laying out this row.
                    items(s.categories, key = { it.slug }) { category ->
                        CategoryChip(
                            label = category.name,
                            selected = s.selectedCategory == category.slug,
                            onClick = { vm.onIntent(FofIntent.SelectCategory(category.slug)) },
                        )
                    }
                }
                // The empty-category message appears only while a filter is active; with no filter
                // and no results, nothing is shown below the chips.
                if (s.selectedCategory != null && s.results.isEmpty()) {
                    Text(
                        text = "Nog geen uitspraken in deze categorie.",
                        color = VelvaraTheme.colors.inkFaint,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(horizontal = 4.dp),
                    )
                }
                // The statements the filter keeps.
                s.results.forEach {
                    // Results are drawn eagerly inside this one item rather than as separate lazy
                    // items, so every entry is composed at once; a null statement text becomes an
                    // empty line.
                    Text(
                        text = it.statement.orEmpty(),
                        color = VelvaraTheme.colors.ink,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(horizontal = 4.dp),
                    )
                }
            }
        }
    }
}

/** Terugknop, titel en een optionele rechterkant. */
@Composable
private fun HeaderBar(title: String, onBack: () -> Unit, trailing: @Composable () -> Unit) {
    // The title takes weight 1f, which pushes whatever trailing draws to the right edge after the
    // back button and title.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack, content = FeitOfFabelScreenParts.backIcon)
        Text(title, modifier = Modifier.weight(1f), color = VelvaraTheme.colors.ink, style = MaterialTheme.typography.titleLarge)
        trailing()
    }
}

/** Label van de stelling (FEIT/FABEL) in [color]. */
@Composable
private fun FofPill(label: String, color: Color) {
    // The background is the same colour at 12% alpha, so the label text stands on a faint tint of
    // its own colour.
    Pill(text = label, color = color, bg = color.copy(alpha = 0.12f))
}

/** Uitslagcel met een klein label boven de waarde. */
@Composable
internal fun ResultCell(label: String, value: String, valueColor: Color, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so a weight or size it carries applies before the rounded
    // chip background and the inner padding.
    Column(
        modifier = modifier
            .background(VelvaraTheme.colors.chip, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Text(label, color = VelvaraTheme.colors.inkFaint, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(2.dp))
        Text(value, color = valueColor, style = MaterialTheme.typography.titleMedium)
    }
}

/**
 * Appearance depends only on selected: a full colour fill with onAccent text, or a 10% tint with
 * coloured text. A disabled button looks the same as an enabled one and just ignores clicks.
 */
@Composable
internal fun VoteButton(text: String, selected: Boolean, color: Color, enabled: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .background(if (selected) color else color.copy(alpha = 0.10f), RoundedCornerShape(16.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (selected) VelvaraTheme.colors.onAccent else color,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

/** Afgeronde categoriechip; de geselecteerde chip krijgt de accentkleur. */
@Composable
internal fun CategoryChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // A 999dp corner radius gives fully rounded ends at any chip height. The chip is always
    // clickable, so tapping the selected chip sends the same SelectCategory intent again.
    Box(
        modifier = Modifier
            .background(
                if (selected) VelvaraTheme.colors.accent else VelvaraTheme.colors.chip,
                RoundedCornerShape(999.dp),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        // The text switches to onAccent only on the accent background of a selected chip, and uses
        // ink otherwise.
        Text(
            text = label,
            color = if (selected) VelvaraTheme.colors.onAccent else VelvaraTheme.colors.ink,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
