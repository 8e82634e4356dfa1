/*
 * Keeps the schedule screen's state in one StateFlow and updates it from network loads and user
 * actions. refresh first reloads the user, falling back to the cached one. Only when some user is
 * known does it reschedule alarms and do-not-disturb and load roster, cancellations, proposals and
 * homework in parallel. Any source that fails keeps its previous value. The four report and vote
 * actions share the actionLoading guard, show a notice from the response or the error, and then
 * call refresh. The date methods only move selectedDate, and the helpers read proposals and
 * cancellations from the current state.
 */
package info.velvara.app.ui.schedule

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import info.velvara.app.data.api.ApiException
import info.velvara.app.data.api.dto.ProposalDto
import info.velvara.app.data.api.dto.RosterStateDto
import info.velvara.app.data.repo.AuthRepository
import info.velvara.app.data.repo.HomeworkRepository
import info.velvara.app.data.repo.RosterRepository
import info.velvara.app.domain.AlarmPlanner
import info.velvara.app.domain.model.Lesson
import info.velvara.app.platform.alarm.AlarmCoordinator
import info.velvara.app.platform.dnd.DndCoordinator
import java.time.DayOfWeek
import java.time.LocalDate
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The alarm and do-not-disturb coordinators are optional, and when they are null their scheduling
 * calls are simply skipped.
 */
class ScheduleViewModel(
    private val auth: AuthRepository,
    private val rosterRepository: RosterRepository,
    private val homeworkRepository: HomeworkRepository,
    private val alarmCoordinator: AlarmCoordinator? = null,
    private val dndCoordinator: DndCoordinator? = null,
) : ViewModel() {

    /**
     * Every update replaces the whole value with a copy of the current state, so fields not named
     * in a copy keep their last value.
     */
    private val _state = MutableStateFlow(ScheduleUiState())
    val state: StateFlow<ScheduleUiState> = _state.asStateFlow()

    init {
        // A cached user is shown at once with loading cleared, before the network refresh started
        // on the next line finishes.
        auth.cachedUser()?.let { _state.value = _state.value.copy(loading = false, user = it) }
        refresh()
    }

    fun refresh() {
        // Only one refresh runs at a time. The flag is set here and cleared only in the final
        // state write, so a call made meanwhile is dropped, not queued.
        if (_state.value.refreshing) return
        _state.value = _state.value.copy(refreshing = true, error = null)
        viewModelScope.launch {
            var fromCache = false
            val fresh = try {
                auth.refreshMe()
            } catch (e: ApiException) {
                // Falling back to the cached user marks the result as from cache. If no cached
                // user exists either, fresh stays null and the error message is set below.
                fromCache = true
                auth.cachedUser()
            }

            // Reschedule alarms and do-not-disturb once a user is known; failures are ignored.
            if (fresh != null) {
                runCatching { alarmCoordinator?.reschedule() }
                runCatching { dndCoordinator?.schedule() }
            }

            // Each local starts from the current state, so a source that fails or is not loaded
            // leaves the screen's existing data in place. roster starts null and falls back to the
            // old value in the final copy.
            var roster: RosterStateDto? = null
            var cancellations = _state.value.cancellations
            var proposals = _state.value.proposals
            var votes = _state.value.userVotes
            var klas = _state.value.klas
            var homework = _state.value.homework
            if (fresh != null) {
                // coroutineScope suspends until all four async loads finish, so the single state
                // write below sees every result together.
                coroutineScope {
                    val rosterD = async {
                        // Only a roster failure sets fromCache. Failures of the other three
                        // sources are swallowed and just keep the old lists.
                        runCatching { rosterRepository.state() }
                            .onFailure { fromCache = true }
                            .getOrNull()
                    }
                    val cancD = async { runCatching { rosterRepository.cancellations() }.getOrNull() }
                    val propD = async { runCatching { rosterRepository.proposals() }.getOrNull() }
                    // Homework from one week back to four weeks ahead; on failure the current list stays.
                    val hwD = async {
                        runCatching {
                            // The window spans 35 days in AlarmPlanner.zone, starting 7 days
                            // before today and ending 28 days after it.
                            val from = LocalDate.now(AlarmPlanner.zone).minusDays(7)
                            val to = LocalDate.now(AlarmPlanner.zone).plusDays(28)
                            homeworkRepository.load(from, to).items
                        }.getOrNull()
                    }

                    roster = rosterD.await()
                    cancD.await()?.let {
                        cancellations = it.cancellations
                        // klas comes first from the cancellations response. The proposals response
                        // fills it only when that one failed or gave null.
                        klas = it.klas
                    }
                    propD.await()?.let {
                        proposals = it.proposals
                        votes = it.userVotes
                        if (klas == null) klas = it.klas
                    }
                    hwD.await()?.let { homework = it }
                }
            }

            // user is set to fresh even when it is null, and the error text appears exactly in
            // that case.
            _state.value = _state.value.copy(
                loading = false,
                user = fresh,
                roster = roster ?: _state.value.roster,
                cancellations = cancellations,
                proposals = proposals,
                userVotes = votes,
                klas = klas ?: _state.value.klas,
                homework = homework,
                fromCache = fromCache,
                error = if (fresh == null) "Je rooster kon niet worden geladen." else null,
                refreshing = false,
            )
        }
    }

    fun selectDate(date: LocalDate) {
        // Changing the day also folds the earlier section back in.
        _state.value = _state.value.copy(selectedDate = date, earlierExpanded = false)
    }

    fun shiftWeek(weeks: Long) {
        // A negative weeks value moves back, so -1 shows the same weekday one week earlier.
        _state.value = _state.value.copy(
            selectedDate = _state.value.selectedDate.plusWeeks(weeks),
            earlierExpanded = false,
        )
    }

    fun goToday() = selectDate(LocalDate.now(AlarmPlanner.zone))

    fun toggleEarlier() {
        _state.value = _state.value.copy(earlierExpanded = !_state.value.earlierExpanded)
    }

    fun selectLesson(lesson: Lesson?) {
        _state.value = _state.value.copy(selectedLesson = lesson)
    }

    fun clearNotice() {
        _state.value = _state.value.copy(notice = null)
    }

    // --- Reporting cancellations and voting ---------------------------------

    fun reportCancellation(hour: Int, teacherCode: String) {
        // While one action is running, any further report, vote or proposal call returns without
        // doing anything.
        if (_state.value.actionLoading) return
        _state.value = _state.value.copy(actionLoading = true, notice = null)
        viewModelScope.launch {
            try {
                val resp = rosterRepository.reportCancellation(hour, teacherCode)
                _state.value = _state.value.copy(
                    notice = resp.message ?: "Lesuitval gemeld.",
                    noticeError = false,
                    actionLoading = false,
                    selectedLesson = null,
                )
                // The refresh reloads the lists so the new report shows. refresh's own guard skips
                // it if a refresh is already running.
                refresh()
            } catch (e: ApiException) {
                // The exception's message becomes the notice, flagged as an error. The selected
                // lesson stays open so the user can retry.
                _state.value = _state.value.copy(notice = e.message, noticeError = true, actionLoading = false)
            }
        }
    }

    fun voteCancellation(id: Int, yes: Boolean) {
        if (_state.value.actionLoading) return
        _state.value = _state.value.copy(actionLoading = true, notice = null)
        viewModelScope.launch {
            try {
                val resp = rosterRepository.voteCancellation(id, yes)
                _state.value = _state.value.copy(
                    notice = resp.message ?: "Stem opgeslagen.",
                    noticeError = false,
                    actionLoading = false,
                )
                // The notice set above survives the refresh, because refresh never touches notice.
                refresh()
            } catch (e: ApiException) {
                _state.value = _state.value.copy(notice = e.message, noticeError = true, actionLoading = false)
            }
        }
    }

    fun submitProposal(originalHour: Int, newHour: Int, subject: String, teacher: String, note: String) {
        if (_state.value.actionLoading) return
        _state.value = _state.value.copy(actionLoading = true, notice = null)
        viewModelScope.launch {
            try {
                val resp = rosterRepository.submitProposal(originalHour, newHour, subject, teacher, note)
                _state.value = _state.value.copy(
                    notice = resp.message ?: "Wijziging doorgegeven.",
                    noticeError = false,
                    actionLoading = false,
                )
                // The proposal appears in the lists only after this refresh has loaded it.
                refresh()
            } catch (e: ApiException) {
                _state.value = _state.value.copy(notice = e.message, noticeError = true, actionLoading = false)
            }
        }
    }

    fun voteProposal(id: Int, yes: Boolean) {
        if (_state.value.actionLoading) return
        _state.value = _state.value.copy(actionLoading = true, notice = null)
        viewModelScope.launch {
            try {
                val resp = rosterRepository.voteProposal(id, yes)
                _state.value = _state.value.copy(
                    notice = resp.message ?: "Stem opgeslagen.",
                    noticeError = false,
                    actionLoading = false,
                )
                // If the vote came through undoRoomChange, the lesson sheet stays open, because
                // only reportCancellation clears selectedLesson.
                refresh()
            } catch (e: ApiException) {
                _state.value = _state.value.copy(notice = e.message, noticeError = true, actionLoading = false)
            }
        }
    }

    /** A cancelled lesson is voted back on: a "no" on the class's open report for that hour. */
    fun reEnable(hour: Int) {
        // This searches all loaded cancellations, without filtering by date. An open report has a
        // null or lowercase "pending" status, and if none matches, noOpenVote shows an error
        // instead of a network call.
        _state.value.cancellations.firstOrNull { it.lessonHour == hour && (it.status == null || it.status == "pending") }
            ?.let { voteCancellation(it.id, false) } ?: noOpenVote()
    }

    /** A changed lesson is voted back: a "no" on the day's open proposal for that hour. */
    fun undoRoomChange(hour: Int) {
        // Unlike reEnable, only proposals for the selected day are searched, and the status must
        // be null or exactly "Pending" with a capital P.
        proposalsForSelected().firstOrNull { it.lessonHour == hour && (it.status == null || it.status == "Pending") }
            ?.let { voteProposal(it.id, false) } ?: noOpenVote()
    }

    private fun noOpenVote() {
        // It also clears selectedLesson, closing the lesson detail even though nothing was sent.
        _state.value = _state.value.copy(notice = "Er staat voor dit uur geen open melding.", noticeError = true, selectedLesson = null)
    }

    /** Proposals for the selected day; proposals without a date always count. */
    fun proposalsForSelected(): List<ProposalDto> {
        val s = _state.value
        return s.proposals.filter { p ->
            val d = p.date
            // The first ten characters of the stored date are compared with LocalDate's ISO
            // yyyy-MM-dd text, so a date carrying a time suffix still matches its day.
            if (d.isNullOrBlank()) true else d.take(10) == s.selectedDate.toString()
        }
    }

    /** Whether a weekday has cancellations (today only) or proposals. */
    fun hasSpecial(date: LocalDate): Boolean {
        val s = _state.value
        // Weekends always return false, even if proposals exist for them.
        if (date.dayOfWeek == DayOfWeek.SATURDAY || date.dayOfWeek == DayOfWeek.SUNDAY) return false
        // Cancellations carry no date check here; any non-empty list marks only the state's today.
        val hasCancel = s.cancellations.isNotEmpty() && date == s.today
        // Unlike proposalsForSelected, a proposal with a null or blank date never marks a day
        // here.
        val hasProp = s.proposals.any { it.date?.take(10) == date.toString() }
        return hasCancel || hasProp
    }
}
