package info.velvara.app.ui.schedule

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import info.velvara.app.domain.LessonFilter
import info.velvara.app.ui.theme.VelvaraTheme
import java.time.LocalDate

private val ColorTransparent = Color.Transparent

// The week pills row: one selectable column per day with its abbreviated name, day number
// and a marker dot.
@Composable
private fun WeekPills(
    state: ScheduleUiState,
    onDateClick: (LocalDate) -> Unit,
    hasDot: (LocalDate) -> Boolean,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        state.displayDays.forEach { day ->
            val selected = day == state.selectedDate
            // Each day gets weight 1f, so the pills share the row width equally. Padding comes
            // after background and clickable, so both the fill and the tap area cover the padded
            // space.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .background(
                        if (selected) VelvaraTheme.colors.ink else VelvaraTheme.colors.surface,
                        RoundedCornerShape(14.dp),
                    )
                    .clickable { onDateClick(day) }
                    .padding(vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // take(2) keeps the first two letters; a shorter day name is shown whole.
                Text(
                    text = LessonFilter.dayName(day).take(2).lowercase(),
                    color = if (selected) VelvaraTheme.colors.paper else VelvaraTheme.colors.inkFaint,
                    style = MaterialTheme.typography.labelSmall,
                )
                Text(
                    text = day.dayOfMonth.toString(),
                    color = if (selected) VelvaraTheme.colors.paper else VelvaraTheme.colors.ink,
                    style = MaterialTheme.typography.titleMedium,
                )
                // The dot box is always laid out, transparent when hasDot is false, so every pill
                // keeps the same height and the day numbers stay aligned across the row.
                Box(
                    modifier = Modifier
                        .size(4.dp)
                        .background(
                            if (hasDot(day)) VelvaraTheme.colors.accent else ColorTransparent,
                            CircleShape,
                        ),
                )
            }
        }
    }
}
