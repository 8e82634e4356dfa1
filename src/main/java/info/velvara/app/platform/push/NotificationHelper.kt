/*
 * Posts local notifications on the device for server pushes and for a silent notice that the alarm
 * has been adjusted. Both entry points work the same way: check the notification permission, make
 * sure the channels exist, build a deep link to MainActivity, and post through
 * NotificationManager. show first runs the route through pathFor and picks the channel from the
 * category. showAlarmCheck always opens the dashboard on the low-importance channel.
 */
package info.velvara.app.platform.push

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import info.velvara.app.MainActivity
import info.velvara.app.R

/**
 * Toont serverpushes lokaal. Categorie "lesuitval" krijgt zijn eigen kanaal, de rest
 * gaat naar het standaardkanaal. Een tik opent de meegestuurde route in de app.
 */
object NotificationHelper {
    // Stuurt fiets-prikbord- en vertrek-meldingen naar het passende dashboard-paneel.
    fun pathFor(rawPath: String, tag: String?): String {
        // The path is trimmed, and a path that is empty or only whitespace becomes "/dashboard"
        // before any tag rules are applied.
        val path = rawPath.trim().ifBlank { "/dashboard" }
        return when {
            // Example: tag "fiets-prikbord-7" with path "/dashboard?panel=fiets" gives
            // "/dashboard?panel=prikbord". Any other panel is left as it is.
            tag != null && tag.startsWith("fiets-prikbord-") &&
                (path == "/dashboard" || path == "/dashboard?panel=fiets") ->
                "/dashboard?panel=prikbord"
            // This only matches the bare "/dashboard". A "vertrek-" tag with a path that already
            // has a query keeps that path.
            tag != null && tag.startsWith("vertrek-") && path == "/dashboard" ->
                "/dashboard?panel=fiets"
            else -> path
        }
    }
    fun show(
        context: Context,
        title: String,
        body: String,
        path: String = "/dashboard",
        category: String? = null,
        tag: String? = null,
    ) {
        val route = pathFor(path, tag)
        // On API 33+ without the permission, the method returns silently. Nothing is posted and
        // the channels are not created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        NotificationChannels.create(context) // idempotent
        val channel = if (category == "lesuitval") NotificationChannels.LESUITVAL else NotificationChannels.DEFAULT
        // Uri.encode escapes "?", "=" and "&", so the whole route, including its own query,
        // arrives as the single value of the path parameter.
        val uri = "velvara://open?path=" + Uri.encode(route)
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            data = uri.toUri()
        }
        // The request code is the hash of the tag, or of the route when there is no tag. The same
        // tag gives the same PendingIntent, and FLAG_UPDATE_CURRENT puts the newest deep link in
        // it.
        val pi = PendingIntent.getActivity(
            context,
            (tag ?: route).hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val note = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title.ifBlank { "Velvara" })
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pi)
            .build()
        // Een fout bij notify mag de app niet laten crashen.
        runCatching {
            // A tag gives a stable ID, so a new push with the same tag replaces the visible one.
            // Without a tag, the current time cut down to Int is used, so untagged pushes usually
            // stack.
            nm.notify(tag?.hashCode() ?: System.currentTimeMillis().toInt(), note)
        }
    }

    /**
     * Used as both the request code and the notification ID, so each new alarm check replaces the
     * previous one.
     */
    private const val ALARM_CHECK_NOTIFICATION_ID = 9002

    /** Stil seintje dat de wekker is aangepast aan een gewijzigd rooster. */
    fun showAlarmCheck(context: Context, title: String, body: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        NotificationChannels.create(context)
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            data = "velvara://open?path=/dashboard".toUri()
        }
        val pi = PendingIntent.getActivity(
            context,
            ALARM_CHECK_NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val note = NotificationCompat.Builder(context, NotificationChannels.ALARM_CHECK)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title.ifBlank { "Wekker" })
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(pi)
            .build()
        // A failing notify is ignored, just as in show.
        runCatching { nm.notify(ALARM_CHECK_NOTIFICATION_ID, note) }
    }
}
