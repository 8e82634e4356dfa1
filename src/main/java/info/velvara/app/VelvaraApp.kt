/*
 * Creates the app-wide container at process start, then sets up notification channels, clears an
 * alarm notification left behind with no active alarm, and chains a crash logger. It also gives
 * Coil's image loader the container's cookie jar, so image requests carry the same cookies as the
 * API.
 */
package info.velvara.app

import android.app.Application
import android.app.NotificationManager
import android.util.Log
import coil.ImageLoader
import coil.ImageLoaderFactory
import info.velvara.app.di.AppContainer
import info.velvara.app.platform.alarm.AlarmService
import info.velvara.app.platform.alarm.AlarmState
import info.velvara.app.platform.push.NotificationChannels
import okhttp3.OkHttpClient

class VelvaraApp : Application(), ImageLoaderFactory {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Assigned first because newImageLoader and the activity read container, and reading a
        // lateinit before assignment throws.
        container = AppContainer(this)
        NotificationChannels.create(this)
        NotificationChannels.removeLegacyService(this)
        clearStaleAlarmNotification()
        installCrashLogger()
    }

    private fun clearStaleAlarmNotification() {
        // Wis een achtergebleven alarmnotificatie zolang er geen actief alarm is.
        if (AlarmState.current.value != null) {
            return
        }
        val notificationManager = getSystemService(NotificationManager::class.java) ?: return
        // Any exception from cancel is swallowed so start-up continues.
        runCatching {
            notificationManager.cancel(AlarmService.NOTIFICATION_ID)
        }
    }

    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .okHttpClient {
                OkHttpClient.Builder()
                    .cookieJar(container.cookieJar)
                    .build()
            }
            .crossfade(true)
            .build()

    private fun installCrashLogger() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            Log.e("Velvara", "Onverwachte fout (${throwable.javaClass.simpleName})")
            // The previous handler still runs afterwards, so the platform's normal crash handling
            // is kept; only the exception class name is logged.
            previous?.uncaughtException(thread, throwable)
        }
    }
}
