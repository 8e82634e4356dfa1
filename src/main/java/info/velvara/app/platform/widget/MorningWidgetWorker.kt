package info.velvara.app.platform.widget

import android.content.Context
import androidx.glance.appwidget.updateAll
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import info.velvara.app.VelvaraApp
import info.velvara.app.data.api.ApiException
import info.velvara.app.data.local.MorningSnapshot

/**
 * Refreshes the widget's data and re-renders it.
 *
 *  - transport/5xx → [Result.retry] (back off, try again later).
 *  - 4xx → swallowed, we [Result.success]. HTTP 429 is the one exception — that is retried.
 *  - logged out → there is no data worth keeping; store an empty snapshot and re-render.
 */
class MorningWidgetWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // Without the app container there is nothing to refresh, and success avoids a retry loop
        // that could never succeed.
        val container = (applicationContext as? VelvaraApp)?.container
            ?: return Result.success()

        try {
            if (container.session.hasCookie()) {
                container.bike.status()
            } else {
                // No session: there is no data worth keeping.
                container.cache.saveMorning(MorningSnapshot())
            }
            MorningWidget().updateAll(applicationContext)
            return Result.success()
        } catch (e: ApiException.Unauthorized) {
            container.cache.saveMorning(MorningSnapshot())
            // runCatching keeps a render failure from escaping this catch block, so clearing the
            // snapshot still ends in success.
            runCatching { MorningWidget().updateAll(applicationContext) }
            return Result.success()
        } catch (e: ApiException.Http) {
            // Statuses outside 400..499, e.g. 503, are retried, and so is 429. Other 4xx, e.g.
            // 404, would fail the same way again.
            val transientHttp = e.status !in 400..499 || e.status == 429
            return if (transientHttp) Result.retry() else Result.success()
        } catch (e: ApiException) {
            return Result.retry()
        } catch (e: Throwable) {
            // Defensive: if a parse or cache write throws, retry on backoff rather than crash.
            return Result.retry()
        }
    }
}
