/*
 * Schedules background runs of MorningWidgetWorker and redraws MorningWidget from cached data.
 * requestRefresh enqueues a one-time job, at most once per five minutes unless forced, and
 * ensurePeriodic adds a 15-minute job only while widgets are placed. lastRequestAt, held in
 * memory, is the only shared state. onLoggedOut empties the cache, redraws and cancels both jobs.
 */
package info.velvara.app.platform.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import androidx.glance.appwidget.updateAll
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import info.velvara.app.VelvaraApp
import info.velvara.app.data.local.MorningSnapshot
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Helper for widget refresh requests.
 * Throttled on-demand refresh.
 */
object WidgetRefresh {

    private const val PERIODIC_WORK = "velvara-morning-widget-periodic"
    private const val ONE_TIME_WORK = "velvara-morning-widget-now"
    /**
     * 5 × 60 × 1000 = 300,000 ms.
     */
    private const val THROTTLE_MILLIS = 5 * 60 * 1000L

    @Volatile
    private var lastRequestAt: Long = 0L

    fun requestRefresh(context: Context, force: Boolean = false) {
        val now = System.currentTimeMillis()
        // Example: previous request at t=0 and a call at t=180,000 ms gives 180,000 < 300,000, so
        // it returns early.
        if (!force && now - lastRequestAt < THROTTLE_MILLIS) {
            return
        }
        lastRequestAt = now

        val worker = OneTimeWorkRequestBuilder<MorningWidgetWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .build()

        // WorkManager exceptions are discarded, and lastRequestAt is already set, so the throttle
        // still applies.
        runCatching {
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniqueWork(
                    ONE_TIME_WORK,
                    ExistingWorkPolicy.REPLACE,
                    worker,
                )
        }
    }

    fun ensurePeriodic(context: Context) {
        // Without placed widgets nothing is scheduled, but existing periodic work is left as is.
        if (!hasWidgets(context)) return

        val periodic = PeriodicWorkRequestBuilder<MorningWidgetWorker>(15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .build()

        runCatching {
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniquePeriodicWork(
                    PERIODIC_WORK,
                    ExistingPeriodicWorkPolicy.UPDATE,
                    periodic,
                )
        }
    }

    fun cancel(context: Context) {
        runCatching {
            WorkManager.getInstance(context.applicationContext)
                .cancelUniqueWork(ONE_TIME_WORK)
            // Both cancels share one runCatching, so a failure in the first skips the second.
            WorkManager.getInstance(context.applicationContext)
                .cancelUniqueWork(PERIODIC_WORK)
        }
    }

    fun updateFromCache(context: Context) {
        // The new scope is not tied to the caller, so this returns before the redraw happens.
        CoroutineScope(Dispatchers.Default).launch {
            runCatching { MorningWidget().updateAll(context.applicationContext) }
        }
    }

    fun onLoggedOut(context: Context) {
        CoroutineScope(Dispatchers.IO).launch {
            // Saving a default MorningSnapshot before redrawing makes the widget show empty data.
            runCatching {
                (context.applicationContext as VelvaraApp)
                    .container
                    .cache
                    .saveMorning(MorningSnapshot())
            }
            runCatching { MorningWidget().updateAll(context.applicationContext) }
        }
        // Runs right away, without waiting for the cache write and redraw above.
        cancel(context)
    }

    private fun hasWidgets(context: Context): Boolean {
        val manager = AppWidgetManager.getInstance(context.applicationContext)
        val ids = manager.getAppWidgetIds(
            ComponentName(context.applicationContext, MorningWidgetReceiver::class.java),
        )
        // True when at least one widget is bound to MorningWidgetReceiver.
        return ids.isNotEmpty()
    }
}
