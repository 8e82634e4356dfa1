/*
 * Keeps one UI state flow for the alarm settings screen and rebuilds it by copying the current
 * value on every action. Each setter writes through SettingsStore and reads the stored preferences
 * back from the first emission of its flow. It then asks AlarmCoordinator to reschedule or cancel.
 * When that gives no plan, the shown next alarm is computed locally with AlarmPlanner from the
 * cached user. Permission flags are read again from the platform after actions, and storage,
 * network and scheduling failures are caught so the previous values stay on screen.
 */
package info.velvara.app.ui.alarm

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import info.velvara.app.data.api.toWeekFor
import info.velvara.app.data.api.dto.UserDto
import info.velvara.app.data.local.SettingsStore
import info.velvara.app.data.repo.AuthRepository
import info.velvara.app.data.repo.RosterRepository
import info.velvara.app.domain.AlarmPlan
import info.velvara.app.domain.AlarmPlanner
import info.velvara.app.domain.model.UserPreferences
import info.velvara.app.platform.alarm.AlarmCoordinator
import info.velvara.app.platform.alarm.AlarmScheduler
import info.velvara.app.platform.alarm.FullScreenAccess
import info.velvara.app.platform.dnd.DndController
import info.velvara.app.platform.dnd.DndCoordinator
import java.time.LocalDate
import java.time.ZonedDateTime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Holds the state of the Wekker settings screen: preferences, the next planned alarm and the
 * platform permission state needed for the alarm and Niet storen features.
 */
class AlarmSettingsViewModel(
    private val app: Application,
    private val auth: AuthRepository,
    private val rosterRepository: RosterRepository,
    private val settings: SettingsStore,
    private val alarmCoordinator: AlarmCoordinator,
    private val alarmScheduler: AlarmScheduler,
    private val dndCoordinator: DndCoordinator,
) : ViewModel() {

    /**
     * The only writer of the state is this class; every update reads _state.value and replaces it
     * with a copy, so fields not named in a copy keep their old values.
     */
    private val _state = MutableStateFlow(AlarmSettingsUiState())
    val state: StateFlow<AlarmSettingsUiState> = _state.asStateFlow()

    init {
        // Loading starts as soon as the view model exists, so the screen does not need to call
        // refresh itself.
        refresh()
    }

    /** Reload from the cached user/roster plus platform + preference state, then best-effort refresh from the API. */
    fun refresh() {
        // Works in two phases: local data is published first so the screen fills without the
        // network, then refreshMe runs, and if it throws the coroutine returns with the
        // first-phase state left in place.
        viewModelScope.launch {
            // Quick settings from local prefs
            val cachedPrefs = runCatching { settings.preferences.first() }
                .getOrElse { _state.value.prefs }
            val cachedUser = auth.cachedUser()
            // If reading the roster throws, the roster already in the state is kept instead of
            // being cleared.
            val cachedRoster = runCatching { rosterRepository.state() }.getOrNull()
                ?: _state.value.roster

            // Gives null when no user is cached, so no next alarm is shown until a user is known.
            val cachedPlan = computePlan(cachedUser, cachedPrefs)
            _state.value = _state.value.copy(
                loading = false,
                lastRefreshOffline = false,
                prefs = cachedPrefs,
                user = cachedUser,
                roster = cachedRoster,
                nextPlan = cachedPlan,
                exactAllowed = alarmScheduler.canScheduleExact(),
                notificationsAllowed = notificationsAllowed(),
                fullScreenAllowed = fullScreenAllowed(),
                dndAccess = DndController.hasAccess(app),
                batteryUnrestricted = batteryUnrestricted(),
            )

            // Best-effort live refresh
            val fresh = runCatching { auth.refreshMe() }.getOrElse { return@launch }
            // Preferences are read again instead of reusing cachedPrefs, so a write that finished
            // during the network call shows up in the plan.
            val freshPrefs = runCatching { settings.preferences.first() }
                .getOrElse { _state.value.prefs }
            // Only the user and the plan change here; roster and permission flags stay from the
            // first phase.
            _state.value = _state.value.copy(
                user = fresh,
                nextPlan = computePlan(fresh, freshPrefs),
            )
        }
    }

    /** Re-read permission state from the platform only. */
    fun refreshPermissions() {
        // Runs synchronously without a coroutine and leaves preferences, plan and notice
        // untouched.
        _state.value = _state.value.copy(
            exactAllowed = alarmScheduler.canScheduleExact(),
            notificationsAllowed = notificationsAllowed(),
            fullScreenAllowed = fullScreenAllowed(),
            batteryUnrestricted = batteryUnrestricted(),
            dndAccess = DndController.hasAccess(app),
        )
    }

    /** Toggle the wekker on/off and (re)schedule accordingly. */
    fun setAlarmEnabled(enabled: Boolean) {
        viewModelScope.launch {
            // A failed write is ignored; reading the store back means the shown flag reflects what
            // was actually stored.
            runCatching { settings.setAlarmEnabled(enabled) }
            val prefs = runCatching { settings.preferences.first() }
                .getOrElse { _state.value.prefs }
            // actionLoading covers only the reschedule or cancel step.
            _state.value = _state.value.copy(actionLoading = true, prefs = prefs)
            // A throwing reschedule becomes null. Disabling always gives null, so the local plan
            // is still shown even while the alarm is off.
            val plan = if (enabled) {
                runCatching { alarmCoordinator.reschedule() }.getOrNull()
            } else {
                runCatching { alarmCoordinator.cancel() }
                null
            }
            // The notice and the permission request both depend on the exact-alarm check made
            // after scheduling. For example, enabling without exact-alarm permission sets both,
            // while any other case clears the notice.
            _state.value = _state.value.copy(
                actionLoading = false,
                prefs = prefs,
                nextPlan = plan ?: computePlan(_state.value.user, prefs),
                exactAllowed = alarmScheduler.canScheduleExact(),
                notice = if (enabled && !alarmScheduler.canScheduleExact())
                    "Sta exacte wekkers toe om de wekker te laten afgaan."
                else null,
                needsPermissionRequest = enabled && !alarmScheduler.canScheduleExact(),
            )
        }
    }

    /** Apply a new lead time, then reschedule against the actual next shift. */
    fun setLead(minutes: Int) {
        viewModelScope.launch {
            runCatching { settings.setAlarmLead(minutes) }
            val prefs = runCatching { settings.preferences.first() }
                .getOrElse { _state.value.prefs }
            _state.value = _state.value.copy(prefs = prefs)
            // Only reschedule when the alarm is on; otherwise just recompute the shown plan with the new lead.
            if (!prefs.alarmEnabled) {
                _state.value = _state.value.copy(nextPlan = computePlan(_state.value.user, prefs))
                return@launch
            }
            val plan = runCatching { alarmCoordinator.reschedule() }.getOrNull()
            // Falls back to the local plan when rescheduling throws or returns null.
            _state.value = _state.value.copy(nextPlan = plan ?: computePlan(_state.value.user, prefs))
        }
    }

    /** Store a new snooze length; an alarm that is on is armed again with it, as for the lead. */
    fun setSnooze(minutes: Int) {
        viewModelScope.launch {
            runCatching { settings.setAlarmSnooze(minutes) }
            _state.value = _state.value.copy(
                prefs = runCatching { settings.preferences.first() }
                    .getOrElse { _state.value.prefs }
            )
            // The reschedule result is ignored here, so nextPlan and notice stay as they were.
            if (_state.value.prefs.alarmEnabled) runCatching { alarmCoordinator.reschedule() }
        }
    }

    /** Toggle the optional DND-during-work feature. */
    fun setDndEnabled(enabled: Boolean) {
        viewModelScope.launch {
            // The coordinator stores the choice itself; preferences are only read back afterwards.
            runCatching { dndCoordinator.setEnabled(enabled) }
            val prefs = runCatching { settings.preferences.first() }
                .getOrElse { _state.value.prefs }
            // DND access is checked separately for each field. Turning the feature on without
            // access sets the notice and the request, and turning it off clears both.
            _state.value = _state.value.copy(
                prefs = prefs,
                dndAccess = DndController.hasAccess(app),
                notice = if (enabled && !DndController.hasAccess(app))
                    "Sta toegang tot Niet storen toe om dit te gebruiken." else null,
                needsPermissionRequest = enabled && !DndController.hasAccess(app),
            )
        }
    }

    /** Schedule a one-off test alarm and report whether that worked. */
    fun testAlarm() {
        viewModelScope.launch {
            // Clearing the notice first keeps an earlier message from showing while the test is
            // being scheduled.
            _state.value = _state.value.copy(actionLoading = true, notice = null)
            // An exception counts as a failed schedule, the same as a false result.
            val scheduled = runCatching { alarmCoordinator.scheduleTest() }.getOrDefault(false)
            _state.value = _state.value.copy(
                actionLoading = false,
                exactAllowed = alarmScheduler.canScheduleExact(),
                notice = if (scheduled) "Testwekker gepland over 1 minuut. Zet je geluid aan."
                else "Kon de testwekker niet plannen. Sta exacte wekkers toe.",
                needsPermissionRequest = !scheduled,
            )
        }
    }

    fun dismissNotice() {
        // Only the text is cleared; needsPermissionRequest keeps its last value.
        _state.value = _state.value.copy(notice = null)
    }

    /**
     * now and today both use AlarmPlanner.zone so they describe the same day. The user's week is
     * built for today, and the last argument is always passed as null.
     */
    private fun computePlan(user: UserDto?, prefs: UserPreferences): AlarmPlan? {
        if (user == null) return null
        val now = ZonedDateTime.now(AlarmPlanner.zone)
        val today = LocalDate.now(AlarmPlanner.zone)
        return AlarmPlanner.planNextAlarm(now, user.toWeekFor(today), prefs.alarmLeadMinutes, null)
    }

    /**
     * Below Android 13 notifications need no runtime permission, so the check is true there.
     */
    private fun notificationsAllowed(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                app, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED

    private fun fullScreenAllowed(): Boolean = FullScreenAccess.canUse(app)

    /**
     * True when the app is exempt from the system's battery optimizations.
     */
    private fun batteryUnrestricted(): Boolean {
        val pm = app.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(app.packageName)
    }

    /**
     * Hands out the Application context, which outlives any single activity.
     */
    fun appContext(): Context = app
}
