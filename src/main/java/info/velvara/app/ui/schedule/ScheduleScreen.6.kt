package info.velvara.app.ui.schedule

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import info.velvara.app.data.api.dto.HomeworkItemDto
import info.velvara.app.domain.model.Lesson
import info.velvara.app.ui.components.Pill
import info.velvara.app.ui.components.clock
import info.velvara.app.ui.theme.VelvaraTheme

// Draws one lesson row of the timeline:
// the times on the left, a colour bar, the subject with its status pill, and the room and teacher.
@Composable
private fun LessonTimelineRow(
    lesson: Lesson,
    isCurrent: Boolean,
    dto: HomeworkItemDto?,
    onClick: () -> Unit,
) {
    val density = LocalDensity.current
    // At font scales above 1.3 the time column widens from 46dp to 64dp to give the larger clock
    // text room.
    val timeColumnWidth = if (density.fontScale > 1.3f) 64.dp else 46.dp
    // The same gap separates the bar from both columns and spaces the room from the teacher.
    val gap = 10.dp

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Left: time column
        Column(
            modifier = Modifier.width(timeColumnWidth),
            horizontalAlignment = Alignment.End,
        ) {
            // A missing start or end time shows a dash instead of a clock time.
            Text(
                text = lesson.start?.let { clock(it) } ?: "—",
                color = if (lesson.cancelled) VelvaraTheme.colors.inkFaint else VelvaraTheme.colors.ink,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                text = lesson.end?.let { clock(it) } ?: "—",
                color = VelvaraTheme.colors.inkFaint,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        // Center: accent bar
        val barColor = when {
            // isCurrent is checked first, so a current lesson gets the accent bar even when it is
            // cancelled.
            isCurrent -> VelvaraTheme.colors.accent
            lesson.cancelled -> VelvaraTheme.colors.line
            else -> VelvaraTheme.colors.ink.copy(alpha = 0.22f)
        }
        // The bar has a fixed 54dp height, whatever the card's content height.
        Box(
            modifier = Modifier
                .padding(horizontal = gap)
                .width(3.dp)
                .height(54.dp)
                .background(barColor, RoundedCornerShape(2.dp)),
        )

        // Right: card
        val bgColor = if (isCurrent) VelvaraTheme.colors.accentSoft else VelvaraTheme.colors.chip
        Column(
            modifier = Modifier
                .weight(1f)
                .background(bgColor, RoundedCornerShape(12.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Row 1: Subject + status pill
            androidx.compose.foundation.layout.Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight pushes the pill to the right edge. One ellipsized line keeps a long
                // subject from squeezing the pill out. A blank subject shows "Les".
                Text(
                    text = lesson.subject.ifBlank { "Les" },
                    modifier = Modifier.weight(1f),
                    color = if (lesson.cancelled) VelvaraTheme.colors.inkFaint else VelvaraTheme.colors.ink,
                    style = MaterialTheme.typography.titleSmall,
                    textDecoration = if (lesson.cancelled) TextDecoration.LineThrough else TextDecoration.None,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The first matching branch wins, so at most one pill shows. Cancelled outranks
                // moved, moved outranks changed, and the homework pill appears only when the
                // lesson has none of these flags. With none of them and no dto, no pill is drawn.
                when {
                    lesson.cancelled -> Pill(
                        text = "Vervallen",
                        color = VelvaraTheme.colors.red,
                        bg = VelvaraTheme.colors.red.copy(alpha = 0.12f),
                    )
                    lesson.moved -> Pill(
                        text = "Verplaatst",
                        color = VelvaraTheme.colors.accent,
                        bg = VelvaraTheme.colors.accentSoft,
                    )
                    lesson.changed -> Pill(
                        text = "Gewijzigd",
                        color = VelvaraTheme.colors.amber,
                        bg = VelvaraTheme.colors.amber.copy(alpha = 0.13f),
                    )
                    dto != null -> Pill(
                        text = "Huiswerk",
                        color = VelvaraTheme.colors.accent,
                        bg = VelvaraTheme.colors.accentSoft,
                    )
                }
            }

            // Row 2: Room + teacher
            androidx.compose.foundation.layout.Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(gap),
            ) {
                // A blank room is left out entirely, so there is never a bare "Lokaal" label. If
                // room and teacher are both blank, this row is empty.
                if (lesson.room.isNotBlank()) {
                    Text(
                        text = "Lokaal ${lesson.room}",
                        color = VelvaraTheme.colors.inkFaint,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (lesson.teacher.isNotBlank()) {
                    Text(
                        text = lesson.teacher,
                        color = VelvaraTheme.colors.inkFaint,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
