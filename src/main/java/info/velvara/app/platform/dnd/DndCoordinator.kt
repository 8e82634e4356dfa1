package info.velvara.app.platform.dnd

import android.app.NotificationManager
import android.content.Context
import info.velvara.app.data.api.toWeekFor
import info.velvara.app.data.local.JsonCache
import info.velvara.app.data.local.SettingsStore
import info.velvara.app.domain.DndPlanner
import info.velvara.app.domain.LessonFilter
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.flow.first

/**
 * The single owner of "what DND should be" as seen by the app: it schedules/cancels start/end alarms, silences the
 * phone at the start of a class block and restores normal mode afterwards. Silences only when notification access was
 * granted and the user turned it on.
 */
class DndCoordinator(
    private val context: Context,
    private val settings: SettingsStore,
    private val cache: JsonCache,
    private val scheduler: DndScheduler,
) {
    private val zone: ZoneId = ZoneId.of("Europe/Amsterdam")

    /** Arm alarms for the class blocks of the next week while enabled; clear every alarm when disabled. */
    suspend fun schedule() {
        val prefs = settings.preferences.first()
        if (!prefs.dndEnabled) {
            scheduler.cancelAll()
            runCatching { settings.setDndScheduledFor(null) }
            return
        }
        val user = cache.loadUser() ?: run {
            scheduler.cancelAll()
            return
        }

        // Plan the upcoming seven days in the school zone and keep only blocks that haven't ended yet.
        val now = ZonedDateTime.now(zone).toInstant()
        val week = user.toWeekFor(LocalDate.now(zone))
        // Blocks already running are kept, since only their end must lie ahead.
        val upcoming = DndPlanner.intervalsForDays(LocalDate.now(zone), 7, week, zone).filter { it.end.isAfter(now) }
        val accepted = scheduler.schedule(upcoming)

        // Record when the alarms were armed, but only if the scheduler accepted them.
        if (accepted) runCatching { settings.setDndScheduledFor(ZonedDateTime.now(zone).toString()) }
    }

    /** Restore normal mode if the app silenced the phone but no class block is running right now. */
    suspend fun restoreIfStuck() {
        val prefs = settings.preferences.first()
        if (!prefs.dndActiveByApp) return

        val now = ZonedDateTime.now(zone)
        val user = cache.loadUser()
        // Without a cached user the week is empty, so no block matches and normal mode is
        // restored.
        val week = user?.toWeekFor(now.toLocalDate()).orEmpty()
        val inBlock = DndPlanner.intervalsForDay(now.toLocalDate(), LessonFilter.forDate(week, now.toLocalDate()), zone)
            .any { now.toInstant() >= it.start && now.toInstant() < it.end }
        if (inBlock) return

        if (DndController.currentFilter(context) == NotificationManager.INTERRUPTION_FILTER_ALARMS) {
            DndController.setSilent(context, active = false)
        }
        // The flag is cleared even if the user changed the mode meanwhile, so later calls won't
        // touch it.
        runCatching { settings.setDndActiveByApp(false) }
    }

    /** A class is beginning: silence the phone if allowed and it isn't already in a DND mode. */
    suspend fun handleStart() {
        val prefs = settings.preferences.first()
        if (!prefs.dndEnabled) return
        if (!DndController.hasAccess(context)) return
        // An unknown filter counts as "not normal", so the app leaves the phone alone rather than
        // guess.
        val filter = DndController.currentFilter(context) ?: return
        // Any DND mode already on was chosen by the user, so it is left untouched and not claimed.
        if (filter != NotificationManager.INTERRUPTION_FILTER_ALL) return
        // The flag is set only when silencing succeeded, so handleEnd never lifts a mode the app
        // didn't set.
        if (DndController.setSilent(context, active = true)) runCatching { settings.setDndActiveByApp(true) }
    }

    /** The class has finished: restore normal mode only if we silenced it ourselves. */
    suspend fun handleEnd() {
        val prefs = settings.preferences.first()
        if (!prefs.dndActiveByApp) return
        // Only lift the alarms-only filter; any other mode was chosen by the user.
        if (DndController.currentFilter(context) == NotificationManager.INTERRUPTION_FILTER_ALARMS) {
            DndController.setSilent(context, active = false)
        }
        runCatching { settings.setDndActiveByApp(false) }
    }

    /** Turn DND scheduling on/off, then re-evaluate. */
    suspend fun setEnabled(enabled: Boolean) {
        settings.setDndEnabled(enabled)
        if (enabled) {
            schedule()
        } else {
            scheduler.cancelAll()
            // Restores normal mode only if the app silenced the phone.
            handleEnd()
            settings.setDndScheduledFor(null)
        }
    }
}
