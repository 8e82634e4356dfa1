package info.velvara.app.platform.dnd

import android.app.NotificationManager
import android.content.Context

/** Leest en zet de Niet-storen-modus van het toestel (alleen met toegang tot Niet storen). */
object DndController {
    private fun manager(context: Context): NotificationManager? =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

    fun hasAccess(context: Context): Boolean =
        runCatching { manager(context)?.isNotificationPolicyAccessGranted == true }.getOrDefault(false)

    /** The current interruption filter, or null when it cannot be read. */
    fun currentFilter(context: Context): Int? =
        runCatching { manager(context)?.currentInterruptionFilter }.getOrNull()
            ?.takeIf { it != NotificationManager.INTERRUPTION_FILTER_UNKNOWN }

    /** Alarms only when [active], else normal mode; true when the mode was set. */
    fun setSilent(context: Context, active: Boolean): Boolean {
        if (!hasAccess(context)) return false
        val filter = if (active) NotificationManager.INTERRUPTION_FILTER_ALARMS else NotificationManager.INTERRUPTION_FILTER_ALL
        return runCatching { manager(context)?.setInterruptionFilter(filter) != null }.getOrDefault(false)
    }
}
