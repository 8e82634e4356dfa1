package info.velvara.app.ui.schedule

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import info.velvara.app.di.AppContainer
import info.velvara.app.domain.AlarmPlanner
import info.velvara.app.domain.ScheduleCalculator
import info.velvara.app.ui.viewModelFactory
import info.velvara.app.ui.theme.VelvaraTheme
import java.time.ZonedDateTime
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

private val ColorTransparent = Color.Transparent

/** Schedule screen with pull-to-refresh, the day timeline and the lesson, cancellation and proposal sheets. */
@Composable
fun ScheduleScreen(
    container: AppContainer,
    onOpenProfile: () -> Unit,
    onOpenRoster: () -> Unit,
    onOpenAlarm: () -> Unit,
    onOpenHomework: () -> Unit,
    refreshTick: Int,
) {
    val viewModel: ScheduleViewModel = viewModel(
        factory = viewModelFactory {
            ScheduleViewModel(
                container.auth,
                container.roster,
                container.homework,
                container.alarmCoordinator,
                container.dndCoordinator,
            )
        },
    )
    val state by viewModel.state.collectAsStateWithLifecycle()
    var reportOpen by remember { mutableStateOf(false) }
    var proposalOpen by remember { mutableStateOf(false) }
    var proposalDate by remember { mutableStateOf("") }
    var proposalHour by remember { mutableStateOf(1) }
    // The scroll offset lives here and goes down through onOffsetChange, so ScheduleBody does not
    // own it.
    var offsetPx by remember { mutableStateOf(0f) }

    // The tick starts at 0, so the first composition does not refresh; each later change of the
    // value triggers one refresh.
    LaunchedEffect(refreshTick) {
        if (refreshTick > 0) viewModel.refresh()
    }

    LaunchedEffect(Unit) {
        // Only Refresh acts on this screen; the other events are ignored here. collectLatest
        // cancels handling of an event when a newer one arrives.
        container.socket.events.collectLatest { event ->
            when (event) {
                is SocketEvent.CheckinUpdated -> Unit
                is SocketEvent.HomeworkCreated -> Unit
                is SocketEvent.SessionEnded -> Unit
                SocketEvent.Refresh -> viewModel.refresh()
                is SocketEvent.ConnectFailed -> Unit
            }
        }
    }

    // The clock advances every 30 s, so nextIndex and liveStatus can lag real time by up to that
    // long.
    var now by remember { mutableStateOf(ZonedDateTime.now(AlarmPlanner.zone)) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(30_000)
            now = ZonedDateTime.now(AlarmPlanner.zone)
        }
    }
    val nowTime = now.toLocalTime()
    val fontScale = LocalDensity.current.fontScale

    val lessons = state.lessons
    val timeline = remember(lessons) { buildTimeline(lessons) }
    // A lesson counts as past once its end time is no longer after now.
    val nextIndex = if (!state.isToday) -1 else {
        val i = timeline.indexOfFirst { it.endTime?.isAfter(nowTime) == true }
        // -1 means the viewed day is not today. timeline.size means no entry ends after now, so
        // all are past. Entries without an end time are never picked.
        if (i < 0) timeline.size else i
    }
    val liveStatus = if (!state.isToday) null else {
        // Recomputed only when the lessons, schedule data or the 30 s clock change. It combines
        // the day's date with the current clock time in AlarmPlanner.zone.
        remember(state.lessons, state.hasSchedule, state.lastEnd, nowTime) {
            ScheduleCalculator.compute(state.lessons, ZonedDateTime.of(state.today, nowTime, AlarmPlanner.zone), state.hasSchedule, state.lastEnd)
        }
    }

    PullToRefreshBox(
        isRefreshing = state.refreshing,
        onRefresh = { viewModel.refresh() },
        modifier = Modifier
            .fillMaxSize()
            .background(VelvaraTheme.colors.paper),
        indicator = {
            if (state.refreshing) {
                // Replaces the default pull indicator with a 2 dp bar below the status bar, shown
                // only while refreshing.
                LinearProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .statusBarsPadding()
                        .fillMaxWidth()
                        .height(2.dp),
                    color = VelvaraTheme.colors.accent,
                    trackColor = androidx.compose.ui.graphics.Color.Transparent,
                )
            }
        },
    ) {
        ScheduleBody(
            state = state,
            timeline = timeline,
            nextIndex = nextIndex,
            liveStatus = liveStatus,
            nowTime = nowTime,
            fontScale = fontScale,
            onBoundary = { viewModel.triggerBoundary() },
            onWeekOffset = { viewModel.setWeekOffset(it) },
            onToday = { viewModel.jumpToday() },
            onSelectDate = { viewModel.selectDate(it) },
            onNextWeek = { viewModel.triggerNextWeek() },
            onLesson = { viewModel.selectLesson(it) },
            onProfile = onOpenProfile,
            onRoster = onOpenRoster,
            onAlarm = onOpenAlarm,
            offsetPx = offsetPx,
            onOffsetChange = { offsetPx = it },
        )
    }

    state.selectedLesson?.let { lesson ->
        LessonDetailSheet(
            lesson = lesson,
            selectedDate = state.selectedDate,
            isToday = state.isToday,
            homework = state.homeworkForSelected(lesson),
            onOpenHomework = { viewModel.selectLesson(null); onOpenHomework() },
            onCancelAction = {
                when {
                    // A cancelled lesson is re-enabled and a substitute undoes the room change.
                    // Only other lessons open the report sheet, which closes the detail sheet.
                    lesson.isCancelled -> viewModel.reEnable(lesson.hour)
                    lesson.isSub -> viewModel.undoRoomChange(lesson.hour)
                    else -> { proposalHour = lesson.hour; reportOpen = true; viewModel.selectLesson(null) }
                }
            },
            onProposeNext = {
                proposalHour = lesson.hour
                proposalDate = viewModel.state.value.selectedDate.plusDays(7).toString()
                proposalOpen = true
                viewModel.selectLesson(null)
            },
            onClose = { viewModel.selectLesson(null) },
        )
    }

    if (reportOpen) {
        // The sheet starts on the lesson in progress now, with start inclusive and end exclusive.
        // At exactly 10:00 a 9:15–10:00 lesson is skipped and a 10:00–10:45 one matches. Without a
        // match it falls back to the tapped hour.
        val nowHour = lessons.firstOrNull { l ->
            val s = l.start; val e = l.end
            s != null && e != null && !nowTime.isBefore(s) && nowTime.isBefore(e)
        }?.hour ?: proposalHour
        ReportCancellationSheet(
            initialHour = nowHour,
            loading = state.actionLoading,
            notice = state.notice,
            error = state.noticeError,
            onSubmit = { hour, reason -> viewModel.reportCancellation(hour, reason) },
            onDismiss = { reportOpen = false; viewModel.clearNotice() },
        )
    }
    // The date and hour were set when the sheet was opened from the detail sheet. The date is the
    // selected date plus seven days.
    if (proposalOpen) {
        SubmitProposalSheet(
            initialDate = proposalDate,
            initialHour = proposalHour,
            loading = state.actionLoading,
            notice = state.notice,
            error = state.noticeError,
            onSubmit = viewModel::submitProposal,
            onDismiss = { proposalOpen = false; viewModel.clearNotice() },
        )
    }
}
