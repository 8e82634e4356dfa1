package info.velvara.app.platform.alarm

import android.content.Context
import info.velvara.app.data.api.toWeekFor
import info.velvara.app.data.api.dto.UserDto
import info.velvara.app.data.local.JsonCache
import info.velvara.app.data.local.SettingsStore
import info.velvara.app.data.repo.AuthRepository
import info.velvara.app.data.repo.RosterRepository
import info.velvara.app.domain.AlarmPlan
import info.velvara.app.domain.AlarmPlanner
import info.velvara.app.domain.AlarmPrecheck
import info.velvara.app.domain.AlarmPrecheckDecision
import info.velvara.app.domain.LessonFilter
import info.velvara.app.platform.push.NotificationHelper
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Single entry point for planning/scheduling alarms.
 *
 * The `mutex` serializes reschedule / scheduleTest / cancel / precheck so callers never
 * interleave while changing the schedule.
 */
class AlarmCoordinator(
    private val context: Context,
    private val settings: SettingsStore,
    private val cache: JsonCache,
    private val scheduler: AlarmScheduler,
    private val auth: AuthRepository,
    private val roster: RosterRepository,
) {
    private val mutex = Mutex()

    /**
     * Recompute the next real alarm from the cached user and reconcile the scheduler.
     *
     * Returns the scheduled plan, or null if no future real alarm exists (it then cancels).
     */
    suspend fun reschedule(): AlarmPlan? = mutex.withLock {
        val prefs = settings.preferences.first()
        if (!prefs.alarmEnabled) {
            scheduler.cancel(AlarmKind.REAL)
            return@withLock null
        }
        // Without a cached user any previously scheduled real alarm is cancelled rather than kept.
        val user = cache.loadUser() ?: run {
            scheduler.cancel(AlarmKind.REAL)
            return@withLock null
        }
        val plan = planFor(user, prefs.alarmLeadMinutes)
        if (plan != null) {
            // The scheduled plan is returned even if the scheduler does not accept it.
            scheduler.schedule(plan, prefs.alarmSnoozeMinutes)
        } else {
            scheduler.cancel(AlarmKind.REAL)
        }
        plan
    }

    /** The next real alarm that would be scheduled, without changing any schedule. */
    suspend fun nextPlan(): AlarmPlan? {
        // Reads the same inputs as reschedule but does not take the mutex, since it changes
        // nothing.
        val prefs = settings.preferences.first()
        val user = cache.loadUser() ?: return null
        if (!prefs.alarmEnabled) return null
        return planFor(user, prefs.alarmLeadMinutes)
    }

    /** Schedule a clearly-labeled test alarm ~1 minute from now. Returns whether it was accepted. */
    suspend fun scheduleTest(): Boolean = mutex.withLock {
        val prefs = settings.preferences.first()
        // The test alarm has its own kind, so scheduling it leaves the real alarm in place.
        val at = Instant.now().plusSeconds(60)
        scheduler.scheduleAt(
            triggerAt = at,
            label = "Testwekker",
            lessonStart = null,
            subject = null,
            room = null,
            snoozeMinutes = prefs.alarmSnoozeMinutes,
            kind = AlarmKind.TEST,
        )
    }

    suspend fun cancel() = mutex.withLock { scheduler.cancelAll() }

    /** Whether the app can currently schedule *exact* alarms. */
    fun canScheduleExact(): Boolean = scheduler.canScheduleExact()

    /**
     * Best-effort check shortly before a real alarm fires. If the first-lesson assumption
     * still holds, do nothing. Otherwise update the scheduled alarm and notify, or cancel
     * it if the first lesson was cancelled and there are no later lessons today.
     */
    suspend fun precheck(
        plannedTriggerAt: Instant,
        plannedLessonStart: LocalTime?,
        plannedSubject: String?,
        plannedRoom: String?,
    ) = mutex.withLock {
        val prefs = settings.preferences.first()
        if (!prefs.alarmEnabled) return@withLock
        // Only run close to the planned fire time.
        val msUntil = plannedTriggerAt.toEpochMilli() - System.currentTimeMillis()
        // The check only runs when the planned alarm is at most 5 minutes ahead or at most 2
        // minutes past. For an alarm planned at 07:00 that is from 06:55 to 07:02; outside that
        // window the alarm is left untouched.
        if (msUntil > STALE_PRECHECK_MS || msUntil < -LATE_PRECHECK_MS) return@withLock
        if (!auth.hasCookie()) return@withLock

        // Poll the roster state and, when a platform is linked, request a throttled refresh
        // before reloading the user. Failures here are ignored.
        val rosterState = runCatching {
            // A timeout gives null and a thrown error is swallowed. Either way no refresh is
            // requested, and the user reload below still goes ahead.
            withTimeoutOrNull(ROSTER_STATE_TIMEOUT_MS) { roster.state() }
        }.getOrNull()
        // The refresh is skipped when the roster is not linked or its platform is "none".
        val platform = rosterState?.takeIf { it.linked && it.platform != "none" }?.platform
        if (platform != null) {
            runCatching {
                withTimeoutOrNull(ROSTER_REFRESH_TIMEOUT_MS) {
                    roster.refresh(platform, force = false)
                }
            }
        }

        // Without a fresh user the scheduled alarm is left as it is.
        val me = runCatching {
            // A timeout, an error or a null user all end the check here, so a failed refresh never
            // cancels or moves the alarm.
            withTimeoutOrNull(ME_TIMEOUT_MS) { auth.refreshMeCacheOnly() }
        }.getOrNull() ?: return@withLock

        val now = ZonedDateTime.now(AlarmPlanner.zone)
        // "Today" comes from the planned trigger, not from now. A check at 23:57 for an alarm at
        // 00:01 therefore looks at the alarm's own day.
        val today = plannedTriggerAt.atZone(AlarmPlanner.zone).toLocalDate()
        val week = me.toWeekFor(today)
        val nextPlan = AlarmPlanner.planNextAlarm(now, week, prefs.alarmLeadMinutes, null)
        val decision = AlarmPrecheck.decide(
            now = now,
            plannedTrigger = plannedTriggerAt,
            plannedSubject = plannedSubject,
            plannedRoom = plannedRoom,
            plannedLessonStart = plannedLessonStart,
            next = nextPlan,
            lessonsOnPlannedDate = LessonFilter.forDate(week, today),
        )
        when (decision) {
            AlarmPrecheckDecision.Unchanged -> Unit
            AlarmPrecheckDecision.Cancelled -> {
                scheduler.cancel(AlarmKind.REAL)
                NotificationHelper.showAlarmCheck(
                    context,
                    title = "Wekker uitgezet",
                    body = "Je eerste les is vervallen en er zijn geen nieuwe lessen gevonden. " +
                        "De wekker gaat niet af.",
                )
            }
            is AlarmPrecheckDecision.Updated -> {
                val ok = scheduler.schedule(decision.plan, prefs.alarmSnoozeMinutes)
                // The user is only told about the change when the scheduler accepted the new plan.
                if (ok) {
                    notifyAdjusted(plannedTriggerAt, decision.plan)
                }
            }
        }
    }

    private fun planFor(user: UserDto, leadMinutes: Int): AlarmPlan? {
        val now = ZonedDateTime.now(AlarmPlanner.zone)
        val week = user.toWeekFor(LocalDate.now(AlarmPlanner.zone))
        return AlarmPlanner.planNextAlarm(now, week, leadMinutes, overrideTime = null)
    }

    private fun notifyAdjusted(oldTriggerAt: Instant, adjusted: AlarmPlan) {
        val oldClock = oldTriggerAt.clock()
        val newClock = adjusted.triggerAt.clock()
        val today = oldTriggerAt.atZone(AlarmPlanner.zone).toLocalDate()
        val body = when {
            // The day change is tested first because a plan for a later day always has a later
            // trigger and would otherwise hit the next branch.
            adjusted.date != today ->
                "Je hebt vandaag geen lessen meer. De wekker staat nu voor ${adjusted.dayLabel} om $newClock."
            adjusted.triggerAt.isAfter(oldTriggerAt) ->
                "Je rooster is gewijzigd: eerste les om ${LessonFilter.formatTime(adjusted.lessonStart)}. " +
                    "De wekker gaat nu om $newClock in plaats van $oldClock."
            adjusted.triggerAt.isBefore(oldTriggerAt) ->
                "Je eerste les begint eerder: ${LessonFilter.formatTime(adjusted.lessonStart)}. " +
                    "De wekker gaat nu om $newClock in plaats van $oldClock."
            else -> buildString {
                append("Je eerste les is nu ")
                append(adjusted.subject ?: "les")
                adjusted.room?.let { append(" in lokaal ").append(it) }
                append(". De wekker blijft om ").append(newClock).append('.')
            }
        }
        NotificationHelper.showAlarmCheck(
            context,
            title = "Wekker aangepast",
            body = body,
        )
    }

    /**
     * Both clock times are formatted in the planner zone, so the old and new times compare on the
     * same clock.
     */
    private fun Instant.clock(): String =
        atZone(AlarmPlanner.zone).toLocalTime().let(LessonFilter::formatTime)

    companion object {
        /** A pre-wake check only runs when the planned alarm is at most this far in the future. */
        private const val STALE_PRECHECK_MS = 5 * 60_000L
        /** A pre-wake check still runs when the planned alarm is at most this far in the past. */
        private const val LATE_PRECHECK_MS = 2 * 60_000L
        private const val ROSTER_STATE_TIMEOUT_MS = 5_000L
        private const val ROSTER_REFRESH_TIMEOUT_MS = 20_000L
        private const val ME_TIMEOUT_MS = 8_000L
    }
}
