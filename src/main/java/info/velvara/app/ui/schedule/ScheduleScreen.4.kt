package info.velvara.app.ui.schedule

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import info.velvara.app.domain.DayStatus
import info.velvara.app.domain.DayStatusResult
import info.velvara.app.ui.components.Kicker
import info.velvara.app.ui.components.clock
import info.velvara.app.ui.components.minutesText
import info.velvara.app.ui.theme.VelvaraTheme

@Composable
private fun NowStatusCard(result: DayStatusResult) {
    // Days without lessons get no status card.
    if (result.status == DayStatus.VRIJ ||
        result.status == DayStatus.WEEKEND ||
        result.status == DayStatus.GEEN_ROOSTER
    ) return

    // Light text drawn on the accent-coloured card.
    val textColor = Color(0xFFFFF7F1)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(VelvaraTheme.colors.accent, RoundedCornerShape(16.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Kicker(result.kicker, color = textColor.copy(alpha = 0.78f))
        // Bottom alignment lines up the smaller "tot" text with the title's lower edge; its 3dp
        // bottom padding lifts it slightly.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = result.title,
                style = MaterialTheme.typography.headlineLarge,
                color = textColor,
            )
            // The spacer sits inside let, so without an until time the title has no trailing gap.
            result.until?.let { u ->
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "tot ${clock(u)}",
                    style = MaterialTheme.typography.titleSmall,
                    color = textColor.copy(alpha = 0.9f),
                    modifier = Modifier.padding(bottom = 3.dp),
                )
            }
        }
        // Long sub text is cut to two lines with an ellipsis.
        Text(
            text = result.sub,
            style = MaterialTheme.typography.bodySmall,
            color = textColor.copy(alpha = 0.86f),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // Local copies let the null checks below smart-cast start and end to non-null.
        val start = result.start
        val end = result.end
        // The range line appears only when both times are known and end is strictly after start,
        // so an empty or inverted interval shows no range and no remaining minutes.
        if (start != null && end != null && end.isAfter(start)) {
            Spacer(Modifier.height(3.dp))
            Text(
                text = "${clock(start)}–${clock(end)} · nog ${minutesText(result.minutesLeft)}",
                style = MaterialTheme.typography.labelSmall,
                color = textColor.copy(alpha = 0.8f),
            )
        }
    }
}
