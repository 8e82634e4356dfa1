/*
 * Builds the state of the today screen in one StateFlow of TodayUiState, which three sources write
 * to. init first seeds it from the cached user. refresh() then loads preferences, the user and, in
 * parallel, the roster, bike, daily items, activity, homework and live crew members, and merges
 * them in one copy. A 30-second ticker updates only the status, next lesson and date. The
 * refreshing flag stops refreshes from overlapping and pauses the ticker, and the day status and
 * next lesson are worked out the same way on every path.
 */
package info.velvara.app.ui.today

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import info.velvara.app.data.api.ApiException
import info.velvara.app.data.api.todayLessons
import info.velvara.app.data.api.toWeek
import info.velvara.app.data.api.dto.ActivityStatusResponse
import info.velvara.app.data.api.dto.BikeStatusResponse
import info.velvara.app.data.api.dto.FeitOfFabelTodayResponse
import info.velvara.app.data.api.dto.HomeworkResponse
import info.velvara.app.data.api.dto.LiveMemberDto
import info.velvara.app.data.api.dto.PublicStatementResponse
import info.velvara.app.data.api.dto.RosterStateDto
import info.velvara.app.data.api.dto.UserDto
import info.velvara.app.data.auth.SessionState
import info.velvara.app.data.local.SettingsStore
import info.velvara.app.data.repo.ActivityRepository
import info.velvara.app.data.repo.AuthRepository
import info.velvara.app.data.repo.BikeRepository
import info.velvara.app.data.repo.CrewRepository
import info.velvara.app.data.repo.FeitOfFabelRepository
import info.velvara.app.data.repo.HomeworkRepository
import info.velvara.app.data.repo.RosterRepository
import info.velvara.app.domain.AlarmPlanner
import info.velvara.app.domain.DayStatus
import info.velvara.app.domain.DayStatusResult
import info.velvara.app.domain.LessonFilter
import info.velvara.app.domain.ScheduleCalculator
import info.velvara.app.domain.model.Lesson
import info.velvara.app.domain.model.UserPreferences
import info.velvara.app.platform.alarm.AlarmCoordinator
import java.time.LocalTime
import java.time.ZonedDateTime
import java.util.Locale
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class TodayViewModel(
    private val auth: AuthRepository,
    private val rosterRepository: RosterRepository,
    private val crewRepository: CrewRepository,
    private val bikeRepository: BikeRepository,
    private val fofRepository: FeitOfFabelRepository,
    private val homeworkRepository: HomeworkRepository,
    private val activityRepository: ActivityRepository,
    private val settingsStore: SettingsStore,
    private val alarmCoordinator: AlarmCoordinator,
) : ViewModel() {

    /**
     * Every write replaces the whole value through copy, so any field not named in a copy keeps
     * its previous value.
     */
    private val _state = MutableStateFlow(TodayUiState())
    val state: StateFlow<TodayUiState> = _state.asStateFlow()

    init {
        // Show the cached user right away, before the first refresh completes.
        auth.cachedUser()?.let { cached ->
            _state.value = _state.value.copy(
                loading = false,
                user = cached,
                status = computeStatus(cached, _state.value.prefs),
                lessons = safeLessons(cached),
            )
        }
        // The cached values set above stay visible until this refresh writes its result.
        refresh(initial = true)

        // Refresh when the logged-in user's crew or avatar changes elsewhere.
        viewModelScope.launch {
            // Changes are compared against the user held in state, so nothing fires while that is
            // null. A refresh already in flight makes the call a no-op.
            auth.state.collect { s ->
                if (s is SessionState.LoggedIn) {
                    val current = _state.value.user
                    if (current != null && (current.joinedCrew != s.user.joinedCrew ||
                        current.avatarUrl != s.user.avatarUrl)
                    ) {
                        refresh()
                    }
                }
            }
        }

        // Recompute the time-based status every 30 seconds without a network call.
        viewModelScope.launch {
            // The loop stops only when viewModelScope is cancelled, because delay is cancellable.
            while (true) {
                delay(30_000)
                // While a refresh is running, that refresh writes the status itself, so this tick
                // writes nothing.
                if (_state.value.refreshing) continue
                val user = _state.value.user ?: continue
                val prefs = _state.value.prefs
                val now = ZonedDateTime.now(AlarmPlanner.zone)
                val lessons = safeLessons(user)
                // Uses the roster from the last refresh; a missing roster counts as not linked.
                val status = computeStatus(user, prefs, now, _state.value.roster?.linked == true)
                // At 10:15, active lessons starting at 09:00, 10:30 and 11:45 filter down to 10:30
                // and 11:45, and minBy picks 10:30. When none is left, the calculator's next
                // lesson is used. Lessons without a start time never pass the filter.
                val nextLesson = lessons
                    .filter { it.isActive && it.start?.isAfter(now.toLocalTime()) == true }
                    .minByOrNull { it.start ?: LocalTime.MAX }
                    ?: status.nextLesson
                // Setting today here lets the date roll over at midnight without a network call.
                _state.value = _state.value.copy(
                    status = status,
                    nextLesson = nextLesson,
                    today = now.toLocalDate(),
                )
            }
        }
    }

    /**
     * Sets refreshing and clears error before launching, so a second call made before this one
     * finishes returns at the guard.
     */
    fun refresh(initial: Boolean = false) {
        if (_state.value.refreshing) return
        _state.value = _state.value.copy(refreshing = true, error = null)
        viewModelScope.launch {
            var usedCache = false
            var error: String? = null

            // If reading preferences fails, the preferences already in state are kept.
            val prefs = runCatching { settingsStore.preferences.first() }
                .getOrElse { _state.value.prefs }
            val now = ZonedDateTime.now(AlarmPlanner.zone)

            // Only an ApiException falls back to the cached user and records its message and the
            // cache flag. The cached user may be null.
            val user = try {
                auth.refreshMe()
            } catch (e: ApiException) {
                usedCache = true
                error = e.message
                auth.cachedUser()
            }

            var roster: RosterStateDto? = null
            var bike: BikeStatusResponse? = null
            var fof: FeitOfFabelTodayResponse? = null
            var statement: PublicStatementResponse? = null
            var activity: ActivityStatusResponse? = null
            var homework: HomeworkResponse? = null
            var live: List<LiveMemberDto> = emptyList()

            // Without a user, no dependent call is made and every value below stays null or empty.
            if (user != null) {
                // coroutineScope waits for all children. Each call is wrapped in runCatching, so a
                // failure yields null instead of cancelling its siblings. Only roster and bike
                // failures mark the result as coming from cache.
                coroutineScope {
                    val rosterD = async { runCatching { rosterRepository.state() }.onFailure { usedCache = true }.getOrNull() }
                    val bikeD = async { runCatching { bikeRepository.status() }.onFailure { usedCache = true }.getOrNull() }
                    val fofD = async { runCatching { fofRepository.today() }.getOrNull() }
                    val statementD = async { runCatching { fofRepository.publicStatement() }.getOrNull() }
                    val activityD = async { runCatching { activityRepository.status() }.getOrNull() }
                    val homeworkD = async {
                        runCatching { homeworkRepository.load(now.toLocalDate().minusDays(1), now.toLocalDate().plusDays(2)) }.getOrNull()
                    }
                    val crew = user.joinedCrew
                    // Live status is fetched only for a non-blank crew; otherwise liveD is null
                    // and live stays empty.
                    val liveD = crew?.takeIf { it.isNotBlank() }?.let { c ->
                        async { runCatching { crewRepository.liveStatus(c).members }.getOrElse { emptyList() } }
                    }
                    roster = rosterD.await()
                    bike = bikeD.await()
                    fof = fofD.await()
                    statement = statementD.await()
                    activity = activityD.await()
                    homework = homeworkD.await()
                    live = liveD?.await() ?: emptyList()
                }
            }

            // The alarm plan is read even when there is no user; a failure gives null.
            val alarmPlan = runCatching { alarmCoordinator.nextPlan() }.getOrNull()
            val lessons = user?.let { safeLessons(it) } ?: emptyList()
            val status = user?.let { computeStatus(it, prefs, now, roster?.linked == true) }
            val nextLesson = lessons
                .filter { it.isActive && it.start?.isAfter(now.toLocalTime()) == true }
                .minByOrNull { it.start ?: LocalTime.MAX }
                ?: status?.nextLesson

            // Bike, activity and homework keep their previous values when the new fetch returned
            // null, while roster, fof and statement are replaced even by null. The error shows
            // only when no user could be obtained at all.
            _state.value = _state.value.copy(
                loading = false,
                refreshing = false,
                fromCache = usedCache,
                error = if (user == null) error else null,
                user = user,
                roster = roster,
                status = status,
                lessons = lessons,
                liveMembers = sortLive(live),
                bike = bike ?: _state.value.bike,
                fof = fof,
                publicStatement = statement,
                prefs = prefs,
                alarmPlan = alarmPlan.takeIf { prefs.alarmEnabled },
                nextLesson = nextLesson,
                activityStatus = activity ?: _state.value.activityStatus,
                homework = homework ?: _state.value.homework,
                today = now.toLocalDate(),
            )
        }
    }

    /**
     * Any exception while building today's lessons yields an empty list, so callers never fail on
     * bad schedule data.
     */
    private fun safeLessons(user: UserDto): List<Lesson> =
        runCatching { user.todayLessons() }.getOrElse { emptyList() }

    private fun computeStatus(
        user: UserDto,
        prefs: UserPreferences,
        now: ZonedDateTime = ZonedDateTime.now(AlarmPlanner.zone),
        rosterLinked: Boolean = false,
    ): DayStatusResult {
        // A schedule counts as present if the roster is linked, the user has a fixed schedule, or
        // any weekday holds entries. Otherwise the calculator gets no lessons and schedulePresent
        // false.
        val schedulePresent = rosterLinked || user.hasFixedSchedule ||
            user.weeklySchedule.values.any { it.isNotEmpty() }
        val lessons = if (schedulePresent) safeLessons(user) else emptyList()
        // The user's end time is parsed and passed on to the calculator along with the lessons.
        val end = LessonFilter.parseTime(user.eindTijd)
        return ScheduleCalculator.compute(lessons, now, schedulePresent, end)
    }

    /** VELVARA first, then PAUZE, VRIJ, LES, rest after — then alphabetical. */
    private fun sortLive(members: List<LiveMemberDto>): List<LiveMemberDto> {
        // Statuses outside this map rank 4. For PAUZE "bob", VELVARA "Anna" and an unknown "x",
        // the result is Anna, bob, x. Ties sort by the name lowercased with the Dutch locale, and
        // a null name counts as empty, so it sorts first.
        val order = mapOf(
            "VELVARA" to 0, "PAUZE" to 1, "VRIJ" to 2, "LES" to 3,
        )
        return members.sortedWith(
            compareBy<LiveMemberDto> { order[it.status] ?: 4 }
                .thenBy { it.naam?.lowercase(Locale("nl")) ?: "" },
        )
    }

    /** Status of the day, GEEN_ROOSTER when none is known. */
    fun statusColorKey(): DayStatus = _state.value.status?.status ?: DayStatus.GEEN_ROOSTER

    /** Week schedule of the current user, empty when there is no user. */
    fun week(): Map<String, List<Lesson>> = _state.value.user?.toWeek().orEmpty()
}
