/*
 * Fills the "Jouw dag" card column, top to bottom: a header row with the long date and a schedule
 * link, a day bar when there are lessons, a next-lesson row, and a bike row when the primary
 * friend matches. The header link and the next-lesson row both call onOpenSchedule, and the bike
 * row calls onOpenSamen. Being a ColumnScope extension, it must be called with a column receiver,
 * as TodayCardItem does inside TCard.
 */
package info.velvara.app.ui.today

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PedalBike
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import info.velvara.app.ui.components.Kicker
import info.velvara.app.ui.components.clock
import info.velvara.app.ui.components.dutchLong
import info.velvara.app.ui.theme.VelvaraTheme

/** Inhoud van de kaart "Jouw dag": datum, dagbalk, volgende les en samen fietsen. */
@Composable
internal fun ColumnScope.TodayCardContent(
    state: TodayUiState,
    onOpenSamen: () -> Unit,
    onOpenSchedule: () -> Unit,
) {
    // SpaceBetween pushes the date column to the left edge and the link to the right, and Bottom
    // alignment lines both up along their lower edge.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom,
    ) {
        Column {
            Kicker("Jouw dag")
            Text(
                text = state.today.dutchLong(),
                style = MaterialTheme.typography.titleLarge,
                color = VelvaraTheme.colors.ink,
            )
        }
        // Opent het rooster.
        Text(
            text = "Hele rooster",
            style = MaterialTheme.typography.labelSmall,
            color = VelvaraTheme.colors.accent,
            modifier = Modifier
                .clickable(onClick = onOpenSchedule)
                .padding(start = 8.dp, bottom = 2.dp),
        )
    }

    // With no lessons, both the bar and its spacer are skipped, so an empty day shows no bar.
    if (state.lessons.isNotEmpty()) {
        Spacer(Modifier.height(8.dp))
        DayBar(lessons = state.lessons)
    }

    Spacer(Modifier.height(4.dp))
    // The row appears only when nextLesson is non-null; a missing start gives an empty time, and a
    // blank subject falls back to "Les".
    state.nextLesson?.let { next ->
        val time = next.start?.clock() ?: ""
        val what = next.subject.ifBlank { "Les" }
        // Room "B12" gives "Lokaal B12 — straks"; a blank room gives just "straks".
        val room = buildString {
            if (next.room.isNotBlank()) append("Lokaal ${next.room} — ")
            append("straks")
        }
        NextRow(time = time, title = what, subtitle = room, onClick = onOpenSchedule)
    }

    // A null bike, a null friend or a false match flag all hide the bike row.
    val match = state.bike?.primaryFriend
    if (match != null && match.match) {
        // take(5) keeps the first five characters, e.g. "08:15:00" becomes "08:15". My end time
        // wins; the friend's is used when mine is null, and the time is empty when both are null.
        val time = match.myEnd?.take(5) ?: match.friendEnd?.take(5).orEmpty()
        // Only the text before the first space of the friend's name is shown; a name without
        // spaces is kept whole.
        val who = "Fietsen met ${match.friendName?.substringBefore(' ') ?: "je fietsvriendje"}"
        // The both-same case must come first, otherwise sameStart alone would match it and show
        // "Heen samen · terug apart.".
        val detail = when {
            match.sameStart && match.sameEnd -> "Heen en terug samen."
            match.sameStart -> "Heen samen · terug apart."
            match.sameEnd -> "Heen apart · terug samen."
            else -> match.message ?: "Jullie tijden verschillen."
        }
        NextRow(time = time, title = who, subtitle = detail, onClick = onOpenSamen, icon = Icons.Rounded.PedalBike)
    }
}
