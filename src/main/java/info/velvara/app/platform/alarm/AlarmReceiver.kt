package info.velvara.app.platform.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/**
 * Ontvangt het geplande alarm en start de [AlarmService] als foreground-service,
 * met dezelfde extras als het ontvangen alarm.
 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored, so only the scheduler's alarm broadcast can start the
        // service.
        if (intent.action != ACTION_ALARM) return

        val service = Intent(context, AlarmService::class.java).apply {
            action = AlarmService.ACTION_START
            // putExtras copies every extra of the alarm, so label, subject, room, lesson start and
            // snooze minutes reach the service unchanged.
            putExtras(intent)
        }
        // Fouten bij het starten van de service worden genegeerd.
        runCatching { ContextCompat.startForegroundService(context, service) }
    }

    companion object {
        const val ACTION_ALARM = "info.velvara.app.action.ALARM"
        const val EXTRA_LABEL = "label"
        const val EXTRA_SUBJECT = "subject"
        const val EXTRA_ROOM = "room"
        const val EXTRA_LESSON_START = "lesson_start"
        const val EXTRA_SNOOZE = "snooze_minutes"
    }
}
