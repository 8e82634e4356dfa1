/*
 * Draws the morning widget from a MorningWidgetState and builds the sentence shown for a shared
 * start time. The whole column is one tap target that opens MainActivity through a deep-link
 * intent. A fixed header is followed by one line, chosen by which state case arrives.
 */
package info.velvara.app.platform.widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import info.velvara.app.MainActivity
import info.velvara.app.R
import info.velvara.app.domain.MorningWidgetState

/** Widget-layout. Puur weergave van [MorningWidgetState]. */
@Composable
internal fun MorningWidgetContent(context: Context, state: MorningWidgetState) {
    // The colours are fixed values rather than theme colours: ink for the main line, soft for the
    // subtitle, accent for the name and green for the check mark.
    val ink = ColorProvider(Color(0xFF1B1410))
    val soft = ColorProvider(Color(0xFF6F6258))
    val accent = ColorProvider(Color(0xFFE85D3F))
    val green = ColorProvider(Color(0xFF2E7D32))
    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(ImageProvider(R.drawable.widget_morning_background))
            .padding(14.dp)
            .clickable(actionStartActivity(openIntent(context))),
        verticalAlignment = Alignment.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Velvara", style = TextStyle(color = accent, fontSize = 11.sp, fontWeight = FontWeight.Bold))
            Spacer(GlanceModifier.width(6.dp))
            Text("Samen fietsen", style = TextStyle(color = soft, fontSize = 11.sp))
        }
        Spacer(GlanceModifier.height(6.dp))
        // Lesson shows both start and departure. NoTravelTime has a start but no departure, so it
        // asks for the cycling time. Neutral carries no data and only prompts opening the app.
        when (state) {
            is MorningWidgetState.Match -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("✓", style = TextStyle(color = green, fontSize = 20.sp, fontWeight = FontWeight.Bold))
                    Spacer(GlanceModifier.width(6.dp))
                    Text(matchText(state), style = TextStyle(color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold))
                }
            }
            is MorningWidgetState.Lesson ->
                Text(
                    "Eerste les ${state.start} · jij vertrekt om ${state.departure}",
                    style = TextStyle(color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold),
                )
            is MorningWidgetState.NoTravelTime ->
                Text("Eerste les ${state.start} · stel je fietstijd in", style = TextStyle(color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold))
            MorningWidgetState.Neutral ->
                Text("Open Velvara om je ochtend te verversen", style = TextStyle(color = ink, fontSize = 14.sp))
        }
    }
}

/** Zin over wie vandaag ook op dezelfde tijd start; enkelvoud alleen bij precies één naam. */
internal fun matchText(state: MorningWidgetState.Match): String {
    // With three or more names, all but the last are joined by commas: names A, B, C with start
    // 08:30 give "A, B en C starten vandaag ook om 08:30!".
    val who = when (state.names.size) {
        0 -> "Je fietsmaatje"
        1 -> state.names.first()
        2 -> "${state.names[0]} en ${state.names[1]}"
        else -> "${state.names.dropLast(1).joinToString(", ")} en ${state.names.last()}"
    }
    // Only a size of exactly one gives "start"; zero and two or more names give "starten".
    val verb = if (state.names.size == 1) "start" else "starten"
    return "$who $verb vandaag ook om ${state.start}!"
}

private fun openIntent(context: Context): Intent =
    Intent(context, MainActivity::class.java).apply {
        action = Intent.ACTION_VIEW
        // Uri.encode also escapes the slash, question mark and equals sign, so the path parameter
        // becomes "%2Fdashboard%3Fpanel%3Dfiets". The inner query then stays inside one value
        // instead of splitting the outer query.
        data = Uri.parse("velvara://open?path=${Uri.encode("/dashboard?panel=fiets")}")
        // NEW_TASK lets the activity start from the widget's non-activity context. CLEAR_TOP
        // removes any activities above an existing MainActivity in that task.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }
