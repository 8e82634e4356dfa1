package info.velvara.app.platform.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import info.velvara.app.VelvaraApp
import info.velvara.app.platform.widget.WidgetRefresh
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Re-arms DND windows, alarms and the widget refresh after a reboot, an app update or a
 * clock/timezone change.
 */
class RescheduleReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        val relevant = action == Intent.ACTION_BOOT_COMPLETED ||
            action == Intent.ACTION_MY_PACKAGE_REPLACED ||
            action == Intent.ACTION_TIME_CHANGED ||
            action == Intent.ACTION_TIMEZONE_CHANGED
        if (!relevant) return

        // goAsync keeps the broadcast alive after onReceive returns; the finally block must call
        // finish once on every path, or the system may kill the process.
        val pendingResult = goAsync()
        // Assumes the application class is VelvaraApp; any other class throws here.
        val app = context.applicationContext as VelvaraApp
        // All steps run in order; the first failure skips the remaining steps and is only logged.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                app.container.dndCoordinator.restoreIfStuck()
                app.container.dndCoordinator.schedule()
                app.container.alarmCoordinator.reschedule()
                WidgetRefresh.ensurePeriodic(context)
                WidgetRefresh.requestRefresh(context, force = true)
            } catch (c: CancellationException) {
                // Cancellation is rethrown so it is not logged as a reschedule failure.
                throw c
            } catch (e: Throwable) {
                Log.e("Velvara", "Reschedule na broadcast mislukt: ${e.javaClass.simpleName}")
            } finally {
                pendingResult.finish()
            }
        }
    }
}
