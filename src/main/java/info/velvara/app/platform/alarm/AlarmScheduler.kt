/*
 * Schedules a lesson's alarm broadcast and an optional precheck broadcast sixty seconds earlier,
 * and cancels them again. Each AlarmKind owns one PendingIntent slot through its requestCode, so
 * scheduling a kind again replaces its earlier alarm, and cancelling rebuilds the same slot to
 * remove it. schedule places the real alarm first and tries the precheck only after that succeeds.
 * SecurityException from AlarmManager becomes a false result.
 */
package info.velvara.app.platform.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import info.velvara.app.MainActivity
import info.velvara.app.domain.AlarmPlan
import info.velvara.app.domain.AlarmPlanner
import java.time.Instant

/** Plant en annuleert lokale AlarmManager-alarmen. */
class AlarmScheduler(private val context: Context) {
    private val alarmManager =
        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * Below Android 12 there is no runtime exact-alarm permission, so this returns true without
     * asking AlarmManager.
     */
    fun canScheduleExact(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()

    /**
     * Zet het alarm en, indien ver genoeg in de toekomst, een precheck-alarm
     * [PRECHECK_SECONDS] seconden eerder.
     *
     * Retourneert `false` als het alarm zelf niet ingepland kon worden.
     */
    fun schedule(plan: AlarmPlan, snoozeMinutes: Int): Boolean {
        // Uses the default REAL kind with no inexact fallback, so without exact-alarm permission
        // nothing is scheduled.
        val scheduled = scheduleAt(
            triggerAt = plan.triggerAt,
            label = plan.dayLabel,
            subject = plan.subject,
            room = plan.room,
            lessonStart = plan.lessonStart.toString(),
            snoozeMinutes = snoozeMinutes
        )
        // When the real alarm fails, any existing precheck is left as it was.
        if (!scheduled) return false
        // Precheck is best-effort: lukt die niet, dan wordt een eventuele
        // oude precheck geannuleerd.
        if (!schedulePrecheck(plan)) cancelSingle(AlarmKind.PRECHECK)
        return true
    }

    /**
     * Zet een alarm op een toekomstmoment. Zonder exact-alarmrecht wordt
     * alleen met [fallbackInexact] een niet-exact alarm via
     * `setAndAllowWhileIdle` ingepland.
     *
     * Geeft alleen `true` terug als er echt een alarm is ingepland.
     */
    fun scheduleAt(
        triggerAt: Instant,
        label: String,
        subject: String?,
        room: String?,
        lessonStart: String?,
        snoozeMinutes: Int,
        kind: AlarmKind = AlarmKind.REAL,
        fallbackInexact: Boolean = false
    ): Boolean {
        // A trigger that AlarmPlanner.isFutureTrigger rejects returns false before any
        // PendingIntent is built, so an earlier alarm of this kind stays in place.
        if (!AlarmPlanner.isFutureTrigger(triggerAt, System.currentTimeMillis())) return false
        // Precheck-alarmen worden niet via deze weg ingepland.
        if (kind == AlarmKind.PRECHECK) return false
        val canExact = canScheduleExact()
        if (!canExact && !fallbackInexact) return false

        // The action must be ACTION_ALARM because AlarmReceiver ignores any other action and then
        // copies these extras onto the service intent.
        val alarmIntent = Intent(context, AlarmReceiver::class.java).apply {
            action = AlarmReceiver.ACTION_ALARM
            putExtra(AlarmReceiver.EXTRA_LABEL, label)
            putExtra(AlarmReceiver.EXTRA_SUBJECT, subject)
            putExtra(AlarmReceiver.EXTRA_ROOM, room)
            putExtra(AlarmReceiver.EXTRA_LESSON_START, lessonStart)
            putExtra(AlarmReceiver.EXTRA_SNOOZE, snoozeMinutes)
        }
        // With the same requestCode and an intent matching on component and action,
        // FLAG_UPDATE_CURRENT reuses the existing PendingIntent with these new extras, so this
        // alarm replaces the earlier one of its kind.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            kind.requestCode,
            alarmIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return try {
            if (canExact) {
                // The system opens this intent, which launches MainActivity, when the user taps
                // the upcoming alarm that setAlarmClock shows.
                val showIntent = PendingIntent.getActivity(
                    context,
                    kind.requestCode + 1,
                    Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                alarmManager.setAlarmClock(
                    AlarmManager.AlarmClockInfo(triggerAt.toEpochMilli(), showIntent),
                    pendingIntent
                )
            } else {
                // Inexact fallback: the alarm may fire after triggerAt, but it is still allowed
                // while the device idles.
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAt.toEpochMilli(),
                    pendingIntent
                )
            }
            true
        } catch (_: SecurityException) {
            false
        }
    }

    private fun schedulePrecheck(plan: AlarmPlan): Boolean {
        val precheckAt = plan.triggerAt.minusSeconds(PRECHECK_SECONDS)
        // The precheck must fall more than ten seconds after now. For example, triggerAt at now+65
        // s gives a precheck at now+5 s, which is skipped, while now+75 s gives now+15 s, which is
        // scheduled.
        if (precheckAt.toEpochMilli() <= System.currentTimeMillis() + MIN_PRECHECK_WINDOW_MS) return false
        if (!canScheduleExact()) return false
        // Carries the planned trigger in epoch millis plus the real alarm's label, subject, room
        // and lesson-start extras, but no snooze value.
        val alarmIntent = Intent(context, AlarmPrecheckReceiver::class.java).apply {
            action = AlarmPrecheckReceiver.ACTION_PRECHECK
            putExtra(AlarmPrecheckReceiver.EXTRA_PLANNED_TRIGGER, plan.triggerAt.toEpochMilli())
            putExtra(AlarmReceiver.EXTRA_LABEL, plan.dayLabel)
            putExtra(AlarmReceiver.EXTRA_SUBJECT, plan.subject)
            putExtra(AlarmReceiver.EXTRA_ROOM, plan.room)
            putExtra(AlarmReceiver.EXTRA_LESSON_START, plan.lessonStart.toString())
        }
        val pendingIntent = PendingIntent.getBroadcast(
            context, AlarmKind.PRECHECK.requestCode, alarmIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        return try {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                precheckAt.toEpochMilli(),
                pendingIntent
            )
            true
        } catch (_: SecurityException) {
            false
        }
    }

    /**
     * Annuleert het alarm van [kind]; bij [AlarmKind.REAL] ook de
     * bijbehorende [AlarmKind.PRECHECK].
     */
    fun cancel(kind: AlarmKind = AlarmKind.REAL) {
        cancelSingle(kind)
        if (kind == AlarmKind.REAL) cancelSingle(AlarmKind.PRECHECK)
    }

    private fun cancelSingle(kind: AlarmKind) {
        val alarmIntent = Intent(
            context,
            if (kind == AlarmKind.PRECHECK) AlarmPrecheckReceiver::class.java else AlarmReceiver::class.java
        ).apply {
            action = if (kind == AlarmKind.PRECHECK) {
                AlarmPrecheckReceiver.ACTION_PRECHECK
            } else {
                AlarmReceiver.ACTION_ALARM
            }
        }
        // Extras are ignored when PendingIntents are matched, so this bare intent finds the slot
        // that scheduling created.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            kind.requestCode,
            alarmIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        alarmManager.cancel(pendingIntent)
        // getBroadcast creates a PendingIntent when none existed, and cancelling it as well leaves
        // no slot behind.
        pendingIntent.cancel()
    }

    /** Annuleert alle bekende [AlarmKind]s. */
    fun cancelAll() {
        for (kind in AlarmKind.values()) cancelSingle(kind)
    }

    companion object {
        /** Hoeveel seconden voor het echte alarm het precheck-alarm staat. */
        const val PRECHECK_SECONDS = 60L

        /** Minimale marge tussen nu en het precheck-moment. */
        private const val MIN_PRECHECK_WINDOW_MS = 10_000L
    }
}
