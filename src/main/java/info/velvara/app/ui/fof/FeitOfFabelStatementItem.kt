/*
 * Renders one statement card for a fact-or-fable quiz: a header row, the statement text, then
 * either two vote buttons or a result comparison. Which of these appears depends on
 * FofUiState.alreadyVoted. Because state.value is read during composition, a change in the held
 * state recomposes the card from the voting view to the result view. Votes go to viewModel.vote,
 * and the card never changes state itself. The caller-supplied correct flag only colours the
 * user's own choice in the result view.
 */
package info.velvara.app.ui.fof

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lightbulb
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import info.velvara.app.data.api.dto.StatementDto
import info.velvara.app.ui.components.HandText
import info.velvara.app.ui.components.Kicker
import info.velvara.app.ui.components.Pill
import info.velvara.app.ui.components.TCard
import info.velvara.app.ui.theme.VelvaraTheme

/**
 * Keeps the statement, state holder, view model and correctness flag so that invoke can draw the
 * card; the scope parameter is not read in the shown body.
 */
private class FeitOfFabelStatementItem(
    private val statement: StatementDto,
    private val state: State<FofUiState>,
    private val viewModel: FeitOfFabelViewModel,
    private val correct: Boolean?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        TCard(borderColor = VelvaraTheme.colors.accent.copy(alpha = 0.3f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.Lightbulb, null, tint = VelvaraTheme.colors.accent)
                Spacer(Modifier.width(8.dp))
                // A null category falls back to the fixed label "Feit of Fabel".
                Kicker(statement.category ?: "Feit of Fabel")
                // The weighted spacer takes the remaining width, pushing the voted pill to the
                // row's right end.
                Spacer(Modifier.weight(1f))
                if (state.value.alreadyVoted) {
                    Pill(
                        text = "Gestemd",
                        bg = VelvaraTheme.colors.greenSoft,
                        color = VelvaraTheme.colors.green,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            Text(
                text = statement.statement.orEmpty(),
                style = MaterialTheme.typography.headlineMedium,
                color = VelvaraTheme.colors.ink,
            )
            Spacer(Modifier.height(12.dp))
            HandText("Wat denk jij?")
            Spacer(Modifier.height(12.dp))

            // The same alreadyVoted flag picks this branch and the header pill, so the pill and
            // the results always appear together.
            if (!state.value.alreadyVoted) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both buttons receive !voting, which is false while a vote is in progress;
                    // the first calls vote(true) and the second vote(false).
                    VoteButton(
                        "Feit", false, VelvaraTheme.colors.green,
                        !state.value.voting, { viewModel.vote(true) },
                        Modifier.weight(1f),
                    )
                    VoteButton(
                        "Fabel", false, VelvaraTheme.colors.accent,
                        !state.value.voting, { viewModel.vote(false) },
                        Modifier.weight(1f),
                    )
                }
            } else {
                // A null correct counts as wrong, so the user's choice turns red unless correct is
                // exactly true.
                val isCorrect = correct == true
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // votedFact of null or false both display "Fabel".
                    ResultCell(
                        label = "Jouw keuze",
                        value = if (state.value.votedFact == true) "Feit" else "Fabel",
                        valueColor = if (isCorrect) VelvaraTheme.colors.green else VelvaraTheme.colors.red,
                        modifier = Modifier.weight(1f),
                    )
                    // Always green; a null isFact displays "Fabel".
                    ResultCell(
                        label = "Juiste antwoord",
                        value = if (statement.isFact == true) "Feit" else "Fabel",
                        valueColor = VelvaraTheme.colors.green,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}
