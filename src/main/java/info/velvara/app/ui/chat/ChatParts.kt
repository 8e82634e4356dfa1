/*
 * Turns chat message data into list rows. messageDate maps a timestamp string to a calendar day;
 * the chat list compares consecutive days to decide where a DateSeparator goes. MessageBubble
 * draws one message: its side, its author, its attachment name, its body and a status line. Both
 * messageDate and DateSeparator read AlarmPlanner.zone, so a message counted as today also gets
 * the "vandaag" label.
 */
package info.velvara.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import info.velvara.app.domain.AlarmPlanner
import info.velvara.app.ui.components.UserAvatar
import info.velvara.app.ui.components.dutchShort
import info.velvara.app.ui.components.formatIsoTime
import info.velvara.app.ui.theme.VelvaraTheme
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime

/** The calendar day of a message timestamp in the app's zone; null when it does not parse. */
internal fun messageDate(timestamp: String?): LocalDate? {
    // Null, empty and whitespace-only input return early without any parse attempt.
    if (timestamp.isNullOrBlank()) return null
    // An instant with an offset or "Z" is first shifted into the app zone and then cut to a date,
    // so a late-evening UTC time can land on the next local day. A timestamp without an offset
    // falls through to LocalDateTime and keeps its own date. Anything that neither parser accepts
    // ends as null.
    return runCatching { Instant.parse(timestamp).atZone(AlarmPlanner.zone).toLocalDate() }.getOrNull()
        ?: runCatching { LocalDateTime.parse(timestamp).toLocalDate() }.getOrNull()
}

/** A day header between messages: "vandaag" or the short Dutch date. */
@Composable
internal fun DateSeparator(date: LocalDate) {
    // Today is taken in the same zone that messageDate uses, so both sides of this equality refer
    // to the same calendar.
    val label = if (date == LocalDate.now(AlarmPlanner.zone)) "vandaag" else date.dutchShort()
    Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
        Text(
            label,
            style = MaterialTheme.typography.labelSmall,
            color = VelvaraTheme.colors.inkFaint,
            modifier = Modifier.clip(RoundedCornerShape(50)).background(VelvaraTheme.colors.chip)
                .padding(horizontal = 10.dp, vertical = 3.dp),
        )
    }
}

/**
 * One message: own messages on the right with their send state, others on the left with the
 * author (tap to open a message to them). [title] names the author when the message has no name.
 */
@Composable
internal fun MessageBubble(bubble: ChatBubble, title: String, onOpenProfile: () -> Unit) {
    val c = VelvaraTheme.colors
    val dto = bubble.dto
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (bubble.mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        // Only other people's messages get an avatar. It is keyed on the email, or on userId when
        // the email is null, and a tap on it calls onOpenProfile.
        if (!bubble.mine) {
            UserAvatar(dto.email ?: dto.userId, dto.name, Modifier.clickable(onClick = onOpenProfile), size = 30.dp)
            Spacer(Modifier.width(8.dp))
        }
        // The width cap keeps long messages at 280dp at most. The padding comes after clip and
        // background, so it sits inside the coloured rounded shape.
        Column(
            Modifier.widthIn(max = 280.dp).clip(RoundedCornerShape(16.dp))
                .background(if (bubble.mine) c.accentSoft else c.surface).padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            if (!bubble.mine) {
                // The author line shows only on other people's messages and falls back to the
                // screen title when the message carries no name.
                Text(
                    dto.name ?: title,
                    style = MaterialTheme.typography.labelMedium,
                    color = c.accent,
                    modifier = Modifier.clickable(onClick = onOpenProfile),
                )
            }
            // An attachment is shown by its name only, and a missing name reads "bijlage".
            dto.attachment?.let { a ->
                Text("Bijlage: ${a.name ?: "bijlage"}", style = MaterialTheme.typography.bodySmall, color = c.inkSoft)
            }
            // A blank body is left out, so a message with only an attachment shows just the
            // attachment line and the status.
            if (dto.body.isNotBlank()) Text(dto.body, style = MaterialTheme.typography.bodyMedium, color = c.ink)
            // Failed wins over pending. Only a message that is neither shows its time, and orEmpty
            // turns a timestamp that formatIsoTime cannot format into an empty line.
            val status = when {
                bubble.failed -> "Niet verzonden"
                bubble.pending -> "Versturen…"
                else -> formatIsoTime(dto.timestamp).orEmpty()
            }
            // Only a failed send is coloured red. Pending and sent messages use the faint ink
            // colour.
            Text(status, style = MaterialTheme.typography.labelSmall, color = if (bubble.failed) c.red else c.inkFaint)
        }
    }
}
