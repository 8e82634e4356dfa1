/*
 * Renders one lazy-list item: a card with a date header, an optional now-status card and the day's
 * lesson and gap rows, broken by a now-line. It reads the selected date, end time, today flag and
 * homework from the current ScheduleUiState in state, and sends lesson taps to the view model.
 * Callers must pass a non-null nowTime whenever the day is today or insertAt lies in
 * 0..entries.size.
 */
package info.velvara.app.ui.schedule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import info.velvara.app.domain.DayStatusResult
import info.velvara.app.ui.components.Kicker
import info.velvara.app.ui.components.TCard
import info.velvara.app.ui.components.clock
import info.velvara.app.ui.components.dutchLong
import info.velvara.app.ui.theme.VelvaraTheme

import java.time.LocalTime

// Timeline card for the selected day: header, current status and the lesson/gap rows,
// with a now-line drawn before the entry at [insertAt] (or after the last one).
@Composable
internal fun LazyItemScope.ScheduleItemContent(
    fontScale: Float,
    nowStatus: DayStatusResult?,
    entries: List<TimelineEntry>,
    insertAt: Int,
    nowTime: LocalTime?,
    state: State<ScheduleUiState>,
    viewModel: ScheduleViewModel,
) {
    TCard(contentPadding = PaddingValues(16.dp)) {
        // Header row
        if (fontScale > 1.3f) {
            // Above a font scale of 1.3 the end time moves under the title instead of sharing a
            // row, and is held to one line; for example, 1.5 stacks and 1.0 uses the row.
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Kicker(state.value.selectedDate.dutchLong())
                Text("Tijdlijn", color = VelvaraTheme.colors.ink, style = MaterialTheme.typography.titleLarge)
                // With no lastEnd, the header shows no end time.
                state.value.lastEnd?.let { end ->
                    Text("Klaar om ${end.clock()}", color = VelvaraTheme.colors.green, maxLines = 1, style = MaterialTheme.typography.labelLarge)
                }
            }
        } else {
            // SpaceBetween pushes the end time to the right edge, bottom-aligned with the title
            // column.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Bottom,
            ) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Kicker(state.value.selectedDate.dutchLong())
                    Text("Tijdlijn", color = VelvaraTheme.colors.ink, style = MaterialTheme.typography.titleLarge)
                }
                state.value.lastEnd?.let { end ->
                    Text("Klaar om ${end.clock()}", color = VelvaraTheme.colors.green, style = MaterialTheme.typography.labelLarge)
                }
            }
        }
        // The status card and its 8dp gap appear only when a status is given.
        if (nowStatus != null) {
            Spacer(Modifier.height(8.dp))
            NowStatusCard(nowStatus)
        }
        Spacer(Modifier.height(10.dp))

        // With four entries and insertAt 2, the now-line falls between the second and third rows;
        // an insertAt outside 0..entries.size draws no line.
        entries.forEachIndexed { idx, entry ->
            if (idx == insertAt) NowLine(nowTime!!)
            when (entry) {
                is TimelineEntry.LessonEntry -> {
                    // The && short-circuits, so nowTime is only dereferenced on today, and current
                    // is false on any other day.
                    val current = state.value.isToday && isCurrentLesson(entry.lesson, nowTime!!)
                    // Homework is looked up for this lesson on the selected date.
                    val dto = state.value.homeworkFor(entry.lesson, state.value.selectedDate)
                    LessonTimelineRow(
                        entry.lesson,
                        current,
                        dto,
                        { viewModel.selectLesson(entry.lesson) },
                    )
                }
                is TimelineEntry.GapEntry -> GapRow(entry)
            }
        }
        // When insertAt equals entries.size the line goes after all rows, so an empty list with
        // insertAt 0 shows only the line.
        if (insertAt == entries.size) NowLine(nowTime!!)
    }
}
