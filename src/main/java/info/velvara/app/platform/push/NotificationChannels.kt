package info.velvara.app.platform.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/**
 * Android-notificatiekanalen (API 26+). Pas ná succesvolle aanmaak bestaat een kanaal in het
 * instellingenscherm.
 */
object NotificationChannels {
    // Notificatie en kanalen van de oude service, die worden opgeruimd.
    private const val LEGACY_SERVICE_NOTIFICATION_ID = 9100
    /**
     * These IDs must match the old service's exactly, or those channels stay.
     */
    private val LEGACY_SERVICE_CHANNELS = listOf("velvara_service", "velvara_service_min")

    /**
     * Channel IDs are persistent keys. Renaming one leaves the old channel and its user settings
     * behind.
     */
    const val DEFAULT = "velvara_default"   // rooster, tussenuren en crew
    const val LESUITVAL = "velvara_lesuitval"
    const val ALARM = "velvara_alarm"       // de wekker
    // Stil seintje als een roosterwijziging de wekker heeft aangepast.
    const val ALARM_CHECK = "velvara_wekkercheck"

    fun create(context: Context) {
        val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // For an ID that already exists, Android keeps the channel's sound and vibration settings.
        // Changes here only reach new installs or a new ID.
        mgr.createNotificationChannel(
            NotificationChannel(DEFAULT, "Velvara", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Rooster, tussenuren en crew"
                // Een fout bij setBypassDnd wordt genegeerd.
                runCatching { setBypassDnd(true) }
            },
        )
        mgr.createNotificationChannel(
            NotificationChannel(LESUITVAL, "Lesuitval", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Dringende lesuitval"
            },
        )
        mgr.createNotificationChannel(
            NotificationChannel(ALARM, "Wekker", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "De wekker voor je eerste les"
                // This channel plays no sound; it only vibrates.
                setSound(null, null)
                enableVibration(true)
            },
        )
        mgr.createNotificationChannel(
            NotificationChannel(
                ALARM_CHECK,
                "Wekkercheck",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Laat weten of je wekker is aangepast aan een gewijzigd rooster"
                setSound(null, null)
                enableVibration(false)
                setShowBadge(false)
            },
        )
        // This runs on every create, including for each notification NotificationHelper shows.
        // Repeating it is harmless because each channel is checked before it is deleted.
        removeLegacyService(context)
    }

    /**
     * Ruimt de notificatie en de kanalen van de oude service op. Elke stap mag
     * afzonderlijk mislukken; fouten worden genegeerd.
     */
    fun removeLegacyService(context: Context) {
        val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE)
            as? NotificationManager ?: return
        runCatching { mgr.cancel(LEGACY_SERVICE_NOTIFICATION_ID) }
        LEGACY_SERVICE_CHANNELS.forEach { channelId ->
            runCatching {
                if (mgr.getNotificationChannel(channelId) != null) {
                    mgr.deleteNotificationChannel(channelId)
                }
            }
        }
    }
}
