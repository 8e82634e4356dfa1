/*
 * Shows the ringing alarm full screen over the lock screen and hands the user's choice to
 * AlarmService. onCreate prepares the window for a locked, sleeping device, builds a fallback
 * RingingAlarm from the launching intent and publishes it to AlarmState only when no alarm is
 * active there. The Compose content observes AlarmState.current and closes the task once a
 * previously seen alarm is removed. Snooze and stop both start AlarmService and finish, and
 * onDestroy clears AlarmState on a real close.
 */
package info.velvara.app.platform.alarm

import android.app.KeyguardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import info.velvara.app.VelvaraApp
import info.velvara.app.domain.model.ThemeMode
import info.velvara.app.domain.model.UserPreferences
import info.velvara.app.ui.alarm.AlarmScreen
import info.velvara.app.ui.theme.VelvaraTheme

/**
 * Volledig-schermactiviteit voor het afgaande alarm, ook boven het
 * vergrendelscherm. Toont het actieve alarm uit [AlarmState], anders het
 * alarm uit de extra's van de intent.
 */
class AlarmActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // setShowWhenLocked and setTurnScreenOn exist only from API 27, so older devices get the
        // same behaviour through the deprecated window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        // The as? cast and ?. call skip the request when no KeyguardManager is returned, and no
        // callback reports whether dismissal worked.
        val keyguard = getSystemService(KEYGUARD_SERVICE) as? KeyguardManager
        keyguard?.requestDismissKeyguard(this, null)
        // Scherm blijft wakker: er is iemand wakker te maken.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Nachtscherm altijd donker: lichte iconen in de statusbalk.
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
        }

        // Built once from the launching intent: a missing label becomes "vandaag", and snooze
        // minutes are clamped, so a missing extra gives 5, 0 gives 1 and 45 gives 30.
        val launchAlarm = RingingAlarm(
            label = intent.getStringExtra(AlarmReceiver.EXTRA_LABEL) ?: "vandaag",
            subject = intent.getStringExtra(AlarmReceiver.EXTRA_SUBJECT),
            room = intent.getStringExtra(AlarmReceiver.EXTRA_ROOM),
            lessonStart = intent.getStringExtra(AlarmReceiver.EXTRA_LESSON_START),
            snoozeMinutes = intent.getIntExtra(AlarmReceiver.EXTRA_SNOOZE, 5).coerceIn(1, 30),
        )
        // Een al actief alarm gaat voor op dat uit de intent.
        if (AlarmState.current.value == null) AlarmState.show(launchAlarm)
        // Het actieve palet uit de voorkeuren kleurt ook dit scherm.
        val app = application as VelvaraApp
        setContent {
            val prefs by app.container.settings.preferences
                .collectAsState(initial = UserPreferences())
            // Sluit het scherm zodra een eerder getoond alarm uit de state verdwijnt.
            val current by AlarmState.current.collectAsState()
            // hadAlarm stops the screen from closing while current is null before any alarm was
            // seen; after an alarm appeared, a later null finishes and removes the task.
            var hadAlarm by remember { mutableStateOf(false) }
            LaunchedEffect(current) {
                if (current != null) hadAlarm = true
                if (current == null && hadAlarm) {
                    finishAndRemoveTask()
                }
            }
            VelvaraTheme(
                themeMode = ThemeMode.DARK,
                palette = prefs.palette,
            ) {
                // Falls back to launchAlarm while AlarmState is empty, so the screen always has an
                // alarm to render.
                val alarm = current ?: launchAlarm
                AlarmScreen(
                    alarm = alarm,
                    onSnooze = { sendServiceAction(AlarmService.ACTION_SNOOZE) },
                    onStop = { sendServiceAction(AlarmService.ACTION_STOP) },
                )
            }
        }
    }

    /**
     * Only replaces the stored intent: launchAlarm is not rebuilt, but sendServiceAction reads its
     * extras from this newer intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    /**
     * Forwards the current intent's snooze, label, subject, room and lesson-start extras to
     * AlarmService with the given action, taking snooze as read with default 5.
     */
    private fun sendServiceAction(action: String) {
        val serviceIntent = Intent(this, AlarmService::class.java).apply {
            this.action = action
            putExtra(
                AlarmReceiver.EXTRA_SNOOZE,
                intent.getIntExtra(
                    AlarmReceiver.EXTRA_SNOOZE,
                    5,
                ),
            )
            putExtra(
                AlarmReceiver.EXTRA_LABEL,
                intent.getStringExtra(AlarmReceiver.EXTRA_LABEL),
            )
            putExtra(
                AlarmReceiver.EXTRA_SUBJECT,
                intent.getStringExtra(AlarmReceiver.EXTRA_SUBJECT),
            )
            putExtra(
                AlarmReceiver.EXTRA_ROOM,
                intent.getStringExtra(AlarmReceiver.EXTRA_ROOM),
            )
            putExtra(
                AlarmReceiver.EXTRA_LESSON_START,
                intent.getStringExtra(AlarmReceiver.EXTRA_LESSON_START),
            )
        }
        runCatching { startService(serviceIntent) }
        // Best-effort: ook als het starten mislukt, sluit het scherm.
        finishAndRemoveTask()
    }

    override fun onDestroy() {
        // isFinishing tells a real close apart from a configuration-change recreation, so
        // AlarmState survives rotation and is cleared only when the screen truly goes away.
        if (isFinishing) AlarmState.clear()
        super.onDestroy()
    }
}
