package info.velvara.app

/** Vaste gegevens over de app die schermen tonen of delen. */
object AppInfo {
    const val VERSION_NAME: String = BuildConfig.VERSION_NAME
    const val FEEDBACK_EMAIL = "support@schedule.example"
    const val PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID
}
