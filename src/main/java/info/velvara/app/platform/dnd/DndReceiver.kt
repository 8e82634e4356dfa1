package info.velvara.app.platform.dnd

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import info.velvara.app.VelvaraApp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Ontvangt de start/eind-alarmen van Niet-storen. Met goAsync wordt de afhandeling op de
 * achtergrond afgemaakt voordat de broadcast wordt afgesloten.
 */
class DndReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Other actions return before goAsync is taken.
        if (intent.action != ACTION_DND) return
        // A missing extra counts as false, so the alarm is handled as an end.
        val isStart = intent.getBooleanExtra(EXTRA_IS_START, false)
        // The broadcast stays open until pending.finish(). The finally below calls it once on
        // every path.
        val pending = goAsync()
        val app = context.applicationContext as VelvaraApp
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (isStart) {
                    app.container.dndCoordinator.handleStart()
                } else {
                    app.container.dndCoordinator.handleEnd()
                }
            } catch (c: CancellationException) {
                // Cancellation is rethrown instead of being logged as a failed handling.
                throw c
            } catch (t: Throwable) {
                // Only the exception class name is logged, not its message.
                Log.e("Velvara", "DND-afhandeling mislukt: ${t.javaClass.simpleName}")
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        /** Broadcast-actie voor de start- en eind-alarmen van een velvara. */
        const val ACTION_DND = "info.velvara.app.action.DND"

        // Extra's met de grenzen van het interval waar het alarm voor geldt.
        const val EXTRA_IS_START = "is_start"
        const val EXTRA_START = "start"
        const val EXTRA_END = "end"
    }
}
