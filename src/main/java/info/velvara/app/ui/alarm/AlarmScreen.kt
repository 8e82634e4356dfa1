/*
 * Shows a full-screen ringing-alarm view built from a nullable RingingAlarm, where the alarm or
 * any of its fields may be null and each then falls back to a default text. A clock state,
 * refreshed every second from a coroutine, drives the large HH:mm display. The screen never
 * changes the alarm itself: snooze and stop go out through the two callbacks, and the system back
 * gesture is routed to onStop too.
 */
package info.velvara.app.ui.alarm

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Alarm
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import info.velvara.app.platform.alarm.RingingAlarm
import info.velvara.app.ui.components.HandText
import info.velvara.app.ui.components.Kicker
import info.velvara.app.ui.components.OutlineButton
import info.velvara.app.ui.components.PrimaryButton
import info.velvara.app.ui.theme.VelvaraTheme
import info.velvara.app.ui.theme.anton
import info.velvara.app.ui.theme.caveat

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.delay

/**
 * De volledig scherm-wekker: een gradient-scherm met de tijd en de koppeling aan de eerste les
 * van de dag, met knoppen voor snooze en stop.
 */
@Composable
fun AlarmScreen(
    alarm: RingingAlarm?,
    onSnooze: () -> Unit,
    onStop: () -> Unit,
) {
    // Two-stop brush painted from top to bottom. It is rebuilt on every recomposition, which here
    // happens about once a second because of the clock state.
    val gradient = Brush.verticalGradient(listOf(Color(0xFF241B15), Color(0xFF0E0C0A)))

    // de klok-tik van deze wekker
    var now by remember { mutableStateOf(ZonedDateTime.now()) }
    // Keyed on Unit, so the loop starts once when the screen enters composition and its coroutine
    // is cancelled when the screen leaves. Each write to now recomposes the time text, so a minute
    // change shows up at most about one second late.
    LaunchedEffect(Unit) {
        while (true) {
            now = ZonedDateTime.now()
            delay(1_000)
        }
    }

    // terug zet de wekker uit.
    BackHandler { onStop() }

    // Background comes before the paddings, so the gradient covers the whole screen, including
    // behind the system bars. The 24dp padding and the bar insets add up rather than overlap.
    Box(
        Modifier
            .fillMaxSize()
            .background(gradient)
            .padding(24.dp)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(24.dp))

            // icoon in gekleurde cirkel
            Box(
                Modifier
                    .size(54.dp)
                    .background(VelvaraTheme.colors.accent.copy(alpha = 0.18f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Rounded.Alarm,
                    contentDescription = null,
                    modifier = Modifier.size(26.dp),
                    tint = VelvaraTheme.colors.accent,
                )
            }
            Spacer(Modifier.height(18.dp))
            // Falls back to "vandaag" both when there is no alarm and when the alarm has no label.
            Kicker("Wekker — ${alarm?.label ?: "vandaag"}", color = VelvaraTheme.colors.accent)
            Spacer(Modifier.height(4.dp))

            // de tijd — heel groot, Anton
            Text(
                now.format(DateTimeFormatter.ofPattern("HH:mm")),
                style = MaterialTheme.typography.displayLarge.copy(fontFamily = anton, fontSize = 92.sp, lineHeight = 92.sp),
                color = Color(0xFFFFF7F1),
            )
            Spacer(Modifier.height(8.dp))
            HandText("tijd om op te staan", color = VelvaraTheme.colors.accent)

            Spacer(Modifier.height(28.dp))
            // de eerste les van de dag
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(Color(0x14FFFFFF), RoundedCornerShape(22.dp))
                    .padding(18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Eerste les", style = MaterialTheme.typography.labelSmall, color = Color(0x99FFF7F1))
                // In the let blocks, isNotEmpty refers to the StringBuilder, so the dash is added
                // only after a start time. For example, lessonStart "08:30:00" with subject
                // "Wiskunde" gives "08:30 — Wiskunde", and subject alone gives just "Wiskunde". If
                // both are null, or the result is only whitespace, ifBlank turns it into
                // "Vandaag".
                val first = buildString {
                    alarm?.lessonStart?.let { append(it.take(5)) }
                    alarm?.subject?.let { if (isNotEmpty()) append(" — "); append(it) }
                }.ifBlank { "Vandaag" }
                Text(first, style = MaterialTheme.typography.headlineMedium, color = Color(0xFFFFF7F1),
                    textAlign = TextAlign.Center)
                // The room line is left out completely when room is null, so the card shrinks
                // instead of showing an empty line.
                alarm?.room?.let {
                    Text("Lokaal $it", style = MaterialTheme.typography.bodyMedium, color = Color(0xB3FFF7F1))
                }
            }

            // Because the column fills the full height, this weighted spacer takes all leftover
            // space and pushes the buttons and hint to the bottom edge.
            Spacer(Modifier.weight(1f))
            // de knoppen: snooze en stop
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The label shows the alarm's snoozeMinutes, or 5 when there is no alarm or the
                // value is null. Both buttons use weight 1f, so they split the row width equally
                // after the 12dp gap.
                OutlineButton(
                    "Snooze ${alarm?.snoozeMinutes ?: 5} min",
                    modifier = Modifier.weight(1f),
                    onClick = onSnooze,
                    borderColor = Color(0x66FFF7F1),
                )
                // Calls the same onStop as the back handler, so the caller must handle it being
                // triggered from either place.
                PrimaryButton("Stop", modifier = Modifier.weight(1f), onClick = onStop)
            }
            Spacer(Modifier.height(12.dp))
            Text(
                "Na 5 minuten zonder actie gaat de wekker automatisch op snooze.",
                style = MaterialTheme.typography.bodySmall.copy(fontFamily = caveat, fontSize = 18.sp),
                color = Color(0x80FFF7F1),
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
        }
    }
}
