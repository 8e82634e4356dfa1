/*
 * Handles the broadcast that fires before a planned alarm. It checks the action and trigger time,
 * reads the planned lesson from the extras, then on an IO coroutine runs alarmCoordinator.precheck
 * followed by dndCoordinator.schedule. goAsync keeps the broadcast open until that work ends.
 */
package info.velvara.app.platform.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import info.velvara.app.VelvaraApp
import java.time.Instant
import java.time.LocalTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Ontvangt de vooraankondigingswekker: controleert vóór het geplande alarm
 * het schema via de alarmcoördinator en werkt daarna de niet-storen-planning bij.
 */
class AlarmPrecheckReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_PRECHECK) return
        val planned = intent.getLongExtra(EXTRA_PLANNED_TRIGGER, 0L)
        // A missing trigger extra reads as 0, so the broadcast is ignored instead of checking
        // against epoch zero.
        if (planned <= 0L) return
        // From here each path must call pending.finish(): directly when the application is not
        // VelvaraApp, otherwise in the finally block.
        val pending = goAsync()
        val app = context.applicationContext as? VelvaraApp
        if (app == null) {
            pending.finish()
            return
        }
        // De geplande eerste les van de wekker; onleesbaar telt als onbekend.
        val firstLessonStart = intent.getStringExtra(AlarmReceiver.EXTRA_LESSON_START)
            ?.let { runCatching { LocalTime.parse(it) }.getOrNull() }
        val subject = intent.getStringExtra(AlarmReceiver.EXTRA_SUBJECT)
        val room = intent.getStringExtra(AlarmReceiver.EXTRA_ROOM)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                app.container.alarmCoordinator.precheck(
                    plannedTriggerAt = Instant.ofEpochMilli(planned),
                    plannedLessonStart = firstLessonStart,
                    plannedSubject = subject,
                    plannedRoom = room,
                )
                // Daarna ook de niet-storen-planning bijwerken; fouten daarvan zijn niet fataal.
                runCatching { app.container.dndCoordinator.schedule() }
            } catch (e: CancellationException) {
                // Cancellation is rethrown rather than logged as a failed check; other errors are
                // logged by class name only and skip the DND rescheduling.
                throw e
            } catch (e: Throwable) {
                Log.e("Velvara", "Wekkercheck mislukt: ${e.javaClass.simpleName}")
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        const val ACTION_PRECHECK = "info.velvara.app.action.ALARM_PRECHECK"
        const val EXTRA_PLANNED_TRIGGER = "planned_trigger"
    }
}
