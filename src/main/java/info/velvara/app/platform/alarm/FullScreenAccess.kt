package info.velvara.app.platform.alarm

import android.app.NotificationManager
import android.content.Context
import android.os.Build

/** Of de wekker als volledig scherm over het vergrendelscherm mag verschijnen (Android 14+ vraagt toestemming). */
object FullScreenAccess {
    fun canUse(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
        val manager = context.getSystemService(NotificationManager::class.java) ?: return false
        return runCatching { manager.canUseFullScreenIntent() }.getOrDefault(false)
    }
}
