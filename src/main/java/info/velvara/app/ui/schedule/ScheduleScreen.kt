/*
 * Builds the schedule screen: it creates the ScheduleViewModel from the app container, collects
 * its state, keeps a clock that ticks every 30 seconds, and turns the day's lessons into a
 * timeline of lesson and gap entries. The timeline, the index where the now line goes and the live
 * day status all pass into ScheduleScreenContent inside a pull-to-refresh box. The open flags and
 * preset hour for the report and proposal sheets are remembered MutableState objects held by
 * ScheduleScreen, so the screen and its content both write the same state. The rest of the file
 * holds the row and card composables the content draws (header, week pills, status card, lesson
 * and gap rows, proposals), the timeline builder, and small helpers that read or write those state
 * objects.
 */
package info.velvara.app.ui.schedule

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import info.velvara.app.data.api.dto.HomeworkItemDto
import info.velvara.app.data.api.dto.ProposalDto
import info.velvara.app.di.AppContainer
import info.velvara.app.domain.AlarmPlanner
import info.velvara.app.domain.DayStatus
import info.velvara.app.domain.DayStatusResult
import info.velvara.app.domain.LessonFilter
import info.velvara.app.domain.ScheduleCalculator
import info.velvara.app.domain.model.Lesson
import info.velvara.app.ui.components.Kicker
import info.velvara.app.ui.components.OutlineButton
import info.velvara.app.ui.components.Pill
import info.velvara.app.ui.components.PrimaryButton
import info.velvara.app.ui.components.SectionHeader
import info.velvara.app.ui.components.TCard
import info.velvara.app.ui.components.TIconButton
import info.velvara.app.ui.components.UserAvatar
import info.velvara.app.ui.components.clock
import info.velvara.app.ui.components.dutchLong
import info.velvara.app.ui.components.minutesText
import info.velvara.app.ui.theme.VelvaraTheme
import info.velvara.app.ui.viewModelFactory
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

/** Schedule screen with pull-to-refresh, the day timeline and the lesson, cancellation and proposal sheets. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScheduleScreen(
    container: AppContainer,
    onOpenProfile: () -> Unit,
    onOpenRoster: () -> Unit,
    onOpenAlarm: () -> Unit,
    onOpenHomework: () -> Unit,
    refreshTick: Int,
) {
    // viewModel() returns the instance already stored for the current ViewModelStoreOwner, so the
    // factory lambda runs only when none exists yet; it wires the view model to the container's
    // auth, roster, homework, alarm and DND services.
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
    // The State object itself is kept because ScheduleScreenContent takes it as uiState; the
    // delegated `state` below is for reading here. Collection pauses while the lifecycle is below
    // STARTED.
    val uiState = viewModel.state.collectAsStateWithLifecycle()
    val state by uiState
    // The report flag is kept as a MutableState object and a delegated var over the same object,
    // so ScheduleScreenContent (through showReport) and the lambdas here open and close the same
    // sheet.
    val reportOpenState = remember { mutableStateOf(false) }
    var reportOpen by reportOpenState
    val proposalOpenState = remember { mutableStateOf(false) }
    var proposalOpen by proposalOpenState
    // Set only by the propose-next action to the selected date plus seven days, in LocalDate's ISO
    // text form; otherwise it keeps its last value.
    var proposalDate by remember { mutableStateOf("") }
    val proposalSubject = remember { mutableStateOf("") }
    // Hour preset for both the report and proposal sheets; shared with ScheduleScreenContent
    // through proposalHour.
    val proposalHourState = remember { mutableStateOf(1) }
    var proposalHour by proposalHourState
    // The week-swipe drag total lives here and goes down to the swipe detector, so
    // ScheduleScreenContent does not own it.
    val dragTotal = remember { mutableStateOf(0f) }

    // Keyed on refreshTick, so each new tick value from the caller restarts the effect; a tick of
    // zero or below triggers no refresh.
    LaunchedEffect(refreshTick) {
        if (refreshTick > 0) viewModel.refresh()
    }

    LaunchedEffect(Unit) {
        // Schedule, cancellation and lesson-change events reload the schedule; other events are
        // ignored here. collectLatest cancels handling of an event when a newer one arrives.
        val refresher = ScheduleEventRefresher(viewModel)
        // Keyed on Unit, so the collection starts once and runs until ScheduleScreen leaves
        // composition.
        container.socket.events.collectLatest { event ->
            refresher(event)
        }
    }

    // Wall-clock time in AlarmPlanner.zone. Everything derived from it (now line, next index, live
    // status) can lag real time by up to the 30-second tick.
    var now by remember { mutableStateOf(ZonedDateTime.now(AlarmPlanner.zone)) }
    LaunchedEffect(Unit) {
        while (true) {
            // delay suspends cancellably, so the endless loop stops when the effect leaves
            // composition.
            delay(30_000)
            now = ZonedDateTime.now(AlarmPlanner.zone)
        }
    }
    // Time of day only, because lesson start and end times are compared as LocalTime.
    val nowTime = now.toLocalTime()
    val fontScale = LocalDensity.current.fontScale

    val lessons = state.lessons
    // Rebuilt only when the lessons list changes, not on each 30-second tick.
    val timeline = remember(lessons) { buildTimeline(lessons) }
    // A lesson counts as past once its end time is no longer after now.
    val nextIndex = if (!state.isToday) -1 else {
        // Index of the first entry (lesson or gap) whose end is after now; entries with a null
        // endTime never match. Example: entries ending 09:00, 10:00 and 11:00 with now 09:30 give
        // index 1, so the now line sits before the second entry.
        val i = timeline.indexOfFirst { it.endTime?.isAfter(nowTime) == true }
        // When every entry has ended, the index is timeline.size, which places the now line after
        // the last entry; -1 on other days means no now line.
        if (i < 0) timeline.size else i
    }
    val liveStatus = if (!state.isToday) null else {
        // Keyed on nowTime among other inputs, so the status is recomputed at most once per clock
        // tick; it combines today's date with the current time in AlarmPlanner.zone.
        remember(state.lessons, state.hasSchedule, state.lastEnd, nowTime) {
            ScheduleCalculator.compute(state.lessons, ZonedDateTime.of(state.today, nowTime, AlarmPlanner.zone), state.hasSchedule, state.lastEnd)
        }
    }

    // A pull calls refresh(); the custom indicator replaces the default spinner with a thin bar
    // shown only while state.refreshing is true.
    PullToRefreshBox(
        isRefreshing = state.refreshing,
        onRefresh = { viewModel.refresh() },
        modifier = Modifier
            .fillMaxSize()
            .background(VelvaraTheme.colors.paper),
        indicator = {
            if (state.refreshing) {
                // A 2dp full-width bar placed below the status bar; the transparent track leaves
                // only the moving accent part visible.
                LinearProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .statusBarsPadding()
                        .fillMaxWidth()
                        .height(2.dp),
                    color = VelvaraTheme.colors.accent,
                    trackColor = Color.Transparent,
                )
            }
        },
    ) {
        // The content receives the sheet flags and hour as state objects so it can open the report
        // and proposal sheets itself, not only through the detail sheet below.
        ScheduleScreenContent(
            viewModel = viewModel,
            uiState = uiState,
            nowStatus = liveStatus,
            entries = timeline,
            insertAt = nextIndex,
            nowTime = nowTime,
            fontScale = fontScale,
            onOpenProfile = onOpenProfile,
            onOpenRoster = onOpenRoster,
            onOpenAlarm = onOpenAlarm,
            dragTotal = dragTotal,
            showReport = reportOpenState,
            proposalSubject = proposalSubject,
            proposalHour = proposalHourState,
            showProposal = proposalOpenState,
        )
    }

    // The detail sheet is shown while a lesson is selected; each action that leaves it calls
    // selectLesson(null) to close it.
    state.selectedLesson?.let { lesson ->
        LessonDetailSheet(
            lesson = lesson,
            selectedDate = state.selectedDate,
            isToday = state.isToday,
            homework = state.homeworkForSelected(lesson),
            onOpenHomework = { viewModel.selectLesson(null); onOpenHomework() },
            onCancelAction = {
                when {
                    // A cancelled lesson is checked before a substituted one, so a lesson that is
                    // both gets reEnable. Any other lesson opens the report sheet preset to its
                    // hour and closes the detail sheet.
                    lesson.isCancelled -> viewModel.reEnable(lesson.hour)
                    // The else branch sets proposalHour before reportOpen so the report sheet's
                    // fallback hour is already this lesson's hour when it composes.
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

    // Reads the current state on each recomposition while the sheet is open.
    if (reportOpen) {
        // Preselects the lesson running now (start inclusive, end exclusive), falling back to
        // proposalHour. Example: with a lesson from 10:00 to 10:50, now 10:00 picks it, now 10:50
        // does not. Lessons missing either time are skipped.
        val nowHour = lessons.firstOrNull { l ->
            val s = l.start; val e = l.end
            s != null && e != null && !nowTime.isBefore(s) && nowTime.isBefore(e)
        }?.hour ?: proposalHour
        // Dismissing also clears the view model's notice, so the next sheet opens without the
        // previous message or error.
        ReportCancellationSheet(
            initialHour = nowHour,
            loading = state.actionLoading,
            notice = state.notice,
            error = state.noticeError,
            onSubmit = { hour, teacherCode -> viewModel.reportCancellation(hour, teacherCode) },
            onDismiss = { reportOpen = false; viewModel.clearNotice() },
        )
    }
    // The initial date is whatever proposalDate last held, since only the propose-next action
    // writes it.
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

// Accessors for the schedule screen's remembered state.

private fun isNoticeDialogOpen(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writes the given Boolean state; closeNoticeDialog uses it to close its dialog.
 */
internal fun setNoticeDialogOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }

private fun isSheetOpen(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writes the given Boolean state; closeSheet uses it to close its sheet.
 */
internal fun setSheetOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }

private fun subjectText(state: MutableState<String>): String = state.value

private fun hourValue(state: MutableState<Int>): Int = state.value

/**
 * Stores the next hour into the given Int state.
 */
internal fun setHourValue(state: MutableState<Int>, next: Int) { state.value = next }

/**
 * Reads the Float held by the given state; the setter on the next line writes it.
 */
internal fun zoomFraction(state: MutableState<Float>): Float = state.value
internal fun setZoomFraction(state: MutableState<Float>, next: Float) { state.value = next }

private fun dateTimeValue(state: MutableState<ZonedDateTime>): ZonedDateTime = state.value

/**
 * Order matters: the hour is stored, the detail sheet is closed by clearing the selection, and
 * only then the dialog flag is set, the same steps as the plain-lesson branch of onCancelAction.
 */
private fun pickLessonHour(
    lesson: Lesson,
    model: ScheduleViewModel,
    hourState: MutableState<Int>,
    noticeState: MutableState<Boolean>,
) {
    hourState.value = lesson.hour
    model.selectLesson(null)
    noticeState.value = true
}

/**
 * Same order as pickLessonHour, but also stores the lesson's subject before the hour and then
 * opens the sheet flag.
 */
private fun pickLessonSubject(
    lesson: Lesson,
    model: ScheduleViewModel,
    subjectState: MutableState<String>,
    hourState: MutableState<Int>,
    sheetState: MutableState<Boolean>,
) {
    subjectState.value = lesson.subject
    hourState.value = lesson.hour
    model.selectLesson(null)
    sheetState.value = true
}

/**
 * Closing the dialog also clears the notice so stale messages don't reappear when it reopens.
 */
private fun closeNoticeDialog(model: ScheduleViewModel, noticeState: MutableState<Boolean>) {
    setNoticeDialogOpen(noticeState, false)
    model.clearNotice()
}

/**
 * Closing the sheet also clears the notice, as closeNoticeDialog does for the dialog.
 */
private fun closeSheet(model: ScheduleViewModel, sheetState: MutableState<Boolean>) {
    setSheetOpen(sheetState, false)
    model.clearNotice()
}

/**
 * Top bar: the date and title take the free width, followed by the optional today badge, the
 * report button and the avatar.
 */
@Composable
internal fun ScheduleHeader(
    state: ScheduleUiState,
    onAvatarClick: () -> Unit,
    onReportClick: () -> Unit,
    onTodayClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(top = 8.dp, bottom = 0.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Title block: the selected date above the page title.
        val fontScale = LocalDensity.current.fontScale
        // weight(1f) gives the title block only the width left over by the badge and buttons, so a
        // long title is ellipsized instead of pushing them off screen.
        Column(modifier = Modifier.weight(1f)) {
            Kicker(
                text = state.selectedDate.dutchLong(),
            )
            Text(
                text = "Rooster",
                style = MaterialTheme.typography.headlineLarge,
                color = VelvaraTheme.colors.ink,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // 'Vandaag' badge jumps back to today; shown only on other days and
        // hidden when the font scale is above 130%.
        if (!state.isToday && fontScale <= 1.3f) {
            Pill(
                text = "Vandaag",
                modifier = Modifier
                    .clickable(onClick = onTodayClick)
                    .padding(end = 6.dp),
                bg = VelvaraTheme.colors.accent,
                color = VelvaraTheme.colors.accentSoft,
            )
        }
        // The plus button starts the cancellation report through onReportClick.
        TIconButton(
            icon = Icons.Rounded.Add,
            contentDescription = "Lesuitval melden",
            onClick = onReportClick,
        )
        // 40dp tap target for the avatar.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clickable(onClick = onAvatarClick),
            contentAlignment = Alignment.TopStart,
        ) {
            // The avatar gets the user's URL and name, both null while state.user is null.
            UserAvatar(
                state.user?.avatarUrl,
                state.user?.naam,
                size = 40.dp,
            )
        }
    }
}

// The week pills row: one selectable column per day with its abbreviated name, day number
// and a marker dot.
@Composable
internal fun WeekPills(
    state: ScheduleUiState,
    onDateClick: (LocalDate) -> Unit,
    hasDot: (LocalDate) -> Boolean,
) {
    // Days are laid out in displayDays order, each column taking an equal share of the width.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        state.displayDays.forEach { day ->
            val selected = day == state.selectedDate
            Column(
                modifier = Modifier
                    .weight(1f)
                    .background(
                        if (selected) VelvaraTheme.colors.ink else VelvaraTheme.colors.surface,
                        RoundedCornerShape(14.dp),
                    )
                    .clickable { onDateClick(day) }
                    .padding(vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // First two characters of the day name from LessonFilter, lowercased.
                Text(
                    text = LessonFilter.dayName(day).take(2).lowercase(),
                    color = if (selected) VelvaraTheme.colors.paper else VelvaraTheme.colors.inkFaint,
                    style = MaterialTheme.typography.labelSmall,
                )
                Text(
                    text = day.dayOfMonth.toString(),
                    color = if (selected) VelvaraTheme.colors.paper else VelvaraTheme.colors.ink,
                    style = MaterialTheme.typography.titleMedium,
                )
                // The 4dp dot box is always drawn and only turns transparent without a dot, so
                // every pill keeps the same height.
                Box(
                    modifier = Modifier
                        .size(4.dp)
                        .background(
                            if (hasDot(day)) VelvaraTheme.colors.accent else Color.Transparent,
                            CircleShape,
                        ),
                )
            }
        }
    }
}

/**
 * A composable that emits nothing for the three non-lesson statuses; every other status gets the
 * accent card.
 */
@Composable
internal fun NowStatusCard(result: DayStatusResult) {
    // Days without lessons get no status card.
    if (result.status == DayStatus.VRIJ ||
        result.status == DayStatus.WEEKEND ||
        result.status == DayStatus.GEEN_ROOSTER
    ) return

    // Light text drawn on the accent-coloured card.
    val textColor = Color(0xFFFFF7F1)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(VelvaraTheme.colors.accent, RoundedCornerShape(16.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Kicker(result.kicker, color = textColor.copy(alpha = 0.78f))
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = result.title,
                style = MaterialTheme.typography.headlineLarge,
                color = textColor,
            )
            // The "tot" time is added only when the result carries an until time.
            result.until?.let { u ->
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "tot ${u.clock()}",
                    style = MaterialTheme.typography.titleSmall,
                    color = textColor.copy(alpha = 0.9f),
                    modifier = Modifier.padding(bottom = 3.dp),
                )
            }
        }
        Text(
            text = result.sub,
            style = MaterialTheme.typography.bodySmall,
            color = textColor.copy(alpha = 0.86f),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The range line needs both times and a strictly later end; equal start and end hide it.
        // The remaining time is formatted by minutesText.
        val start = result.start
        val end = result.end
        if (start != null && end != null && end.isAfter(start)) {
            Spacer(Modifier.height(3.dp))
            Text(
                text = "${start.clock()}–${end.clock()} · nog ${minutesText(result.minutesLeft)}",
                style = MaterialTheme.typography.labelSmall,
                color = textColor.copy(alpha = 0.8f),
            )
        }
    }
}

// --- Gemeld & meldingen ---

@Composable
internal fun ReportCard(onReportCancellation: () -> Unit, onReportChange: () -> Unit) {
    // Report card: the two buttons split the row width equally; the primary one reports a
    // cancellation, the outlined one a change.
    TCard {
        Kicker("Uitval of wijziging")
        Spacer(Modifier.height(4.dp))
        Text("Klopt er iets niet?", style = MaterialTheme.typography.titleLarge, color = VelvaraTheme.colors.ink)
        Text(
            "Iedereen in je klas krijgt meteen een seintje.",
            style = MaterialTheme.typography.bodySmall,
            color = VelvaraTheme.colors.inkSoft,
        )
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PrimaryButton(text = "Uitval melden", onClick = onReportCancellation, modifier = Modifier.weight(1f))
            OutlineButton(text = "Wijziging", onClick = onReportChange, modifier = Modifier.weight(1f))
        }
    }
}

/**
 * Now marker: a dot, an accent line filling the remaining width, then the current time after "nu
 * ".
 */
@Composable
internal fun NowLine(time: LocalTime) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(7.dp).background(VelvaraTheme.colors.accent, CircleShape))
        Box(Modifier.weight(1f).height(1.5.dp).background(VelvaraTheme.colors.accent))
        Text(
            "nu " + time.clock(),
            color = VelvaraTheme.colors.accent,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(start = 8.dp),
        )
    }
}

// Draws one lesson row of the timeline:
// the times on the left, a colour bar, the subject with its status pill, and the room and teacher.
@Composable
internal fun LessonTimelineRow(
    lesson: Lesson,
    isCurrent: Boolean,
    dto: HomeworkItemDto?,
    onClick: () -> Unit,
) {
    // Above 130% font scale the time column widens from 46dp to 64dp so the times still fit;
    // GapRow uses the same threshold.
    val density = LocalDensity.current
    val timeColumnWidth = if (density.fontScale > 1.3f) 64.dp else 46.dp
    val gap = 10.dp

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Left: time column
        Column(
            modifier = Modifier.width(timeColumnWidth),
            horizontalAlignment = Alignment.End,
        ) {
            // A missing start or end time is shown as a dash.
            Text(
                text = lesson.start?.clock() ?: "—",
                color = if (lesson.cancelled) VelvaraTheme.colors.inkFaint else VelvaraTheme.colors.ink,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                text = lesson.end?.clock() ?: "—",
                color = VelvaraTheme.colors.inkFaint,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        // Center: accent bar
        val barColor = when {
            // isCurrent is tested first, so the accent bar wins over the cancelled colour;
            // otherwise a faint ink bar is used.
            isCurrent -> VelvaraTheme.colors.accent
            lesson.cancelled -> VelvaraTheme.colors.line
            else -> VelvaraTheme.colors.ink.copy(alpha = 0.22f)
        }
        // Fixed 54dp bar between the time column and the card, with the 10dp gap on both sides.
        Box(
            modifier = Modifier
                .padding(horizontal = gap)
                .width(3.dp)
                .height(54.dp)
                .background(barColor, RoundedCornerShape(2.dp)),
        )

        // Right: card
        val bgColor = if (isCurrent) VelvaraTheme.colors.accentSoft else VelvaraTheme.colors.chip
        Column(
            modifier = Modifier
                .weight(1f)
                .background(bgColor, RoundedCornerShape(12.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Row 1: Subject + status pill
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A blank subject is shown as "Les"; cancelled lessons are struck through and
                // faded.
                Text(
                    text = lesson.subject.ifBlank { "Les" },
                    modifier = Modifier.weight(1f),
                    color = if (lesson.cancelled) VelvaraTheme.colors.inkFaint else VelvaraTheme.colors.ink,
                    style = MaterialTheme.typography.titleSmall,
                    textDecoration = if (lesson.cancelled) TextDecoration.LineThrough else TextDecoration.None,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // At most one pill is shown, in priority cancelled, moved, changed, then homework;
                // the homework pill needs a non-null dto and none of the three status flags.
                when {
                    lesson.cancelled -> Pill(
                        text = "Vervallen",
                        color = VelvaraTheme.colors.red,
                        bg = VelvaraTheme.colors.red.copy(alpha = 0.12f),
                    )
                    lesson.moved -> Pill(
                        text = "Verplaatst",
                        color = VelvaraTheme.colors.accent,
                        bg = VelvaraTheme.colors.accentSoft,
                    )
                    lesson.changed -> Pill(
                        text = "Gewijzigd",
                        color = VelvaraTheme.colors.amber,
                        bg = VelvaraTheme.colors.amber.copy(alpha = 0.13f),
                    )
                    dto != null -> Pill(
                        text = "Huiswerk",
                        color = VelvaraTheme.colors.accent,
                        bg = VelvaraTheme.colors.accentSoft,
                    )
                }
            }

            // Row 2: Room + teacher
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(gap),
            ) {
                // Room and teacher are each left out when blank, so a lesson with neither has an
                // empty second row.
                if (lesson.room.isNotBlank()) {
                    Text(
                        text = "Lokaal ${lesson.room}",
                        color = VelvaraTheme.colors.inkFaint,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (lesson.teacher.isNotBlank()) {
                    Text(
                        text = lesson.teacher,
                        color = VelvaraTheme.colors.inkFaint,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

// Draws one gap or break row in the schedule, with its label and time range,
// laid out for the current font scale.
@Composable
internal fun GapRow(entry: TimelineEntry.GapEntry) {
    // The label and time sit on one line. At large font scales the label and
    // range stack and the row gets a wider start indent.
    val largeFont = LocalDensity.current.fontScale > 1.3f
    // The start indent equals the time-column width plus the 10dp gap: 46 + 10 = 56dp normally and
    // 64 + 10 = 74dp at large font scales, so the gap box starts where the lesson rows' bar
    // starts.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = if (largeFont) 74.dp else 56.dp,
                top = 3.dp,
                bottom = 3.dp,
            )
            .background(
                if (entry.isBreak)
                    VelvaraTheme.colors.amber.copy(alpha = 0.12f)
                else
                    VelvaraTheme.colors.greenSoft,
                RoundedCornerShape(10.dp),
            )
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = if (largeFont) Alignment.Top else Alignment.CenterVertically,
    ) {
        // At large scales label and range stack in a column; otherwise SpaceBetween puts the label
        // at the start and the range at the end of one line.
        if (largeFont) {
            Column {
                Text(
                    text = if (entry.isBreak) "Pauze" else "Velvara",
                    style = MaterialTheme.typography.labelLarge,
                    color = if (entry.isBreak) VelvaraTheme.colors.amber
                    else VelvaraTheme.colors.green,
                )
                Text(
                    text = "${entry.start.clock()}–${entry.end.clock()}",
                    style = MaterialTheme.typography.labelSmall,
                    color = VelvaraTheme.colors.inkSoft,
                )
            }
        } else {
            // isBreak picks both the text ("Pauze" or "Velvara") and the colour (amber or green),
            // matching the background chosen above.
            Text(
                text = if (entry.isBreak) "Pauze" else "Velvara",
                style = MaterialTheme.typography.labelLarge,
                color = if (entry.isBreak) VelvaraTheme.colors.amber
                else VelvaraTheme.colors.green,
            )
            Text(
                text = "${entry.start.clock()}–${entry.end.clock()}",
                style = MaterialTheme.typography.labelSmall,
                color = VelvaraTheme.colors.inkSoft,
            )
        }
    }
}

// Card listing each lesson change proposal with its status, its vote counts,
// and vote buttons while the proposal is still open and the user hasn't voted.
@Composable
internal fun ProposalsSection(
    proposals: List<ProposalDto>,
    userVotes: Map<String, String>,
    loading: Boolean,
    onVote: (Int, Boolean) -> Unit,
) {
    // Proposals card; an empty list shows the placeholder text and the loop below draws nothing.
    TCard {
        SectionHeader("Leswijzigingen")
        Spacer(Modifier.height(8.dp))
        if (proposals.isEmpty()) {
            Text(
                "Geen wijzigingen voor deze dag.",
                color = VelvaraTheme.colors.inkFaint,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        for (p in proposals) {
            // Votes are keyed by the proposal id as a string, so the Int id is converted before
            // lookup.
            val vote = userVotes[p.id.toString()]
            Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    // Title falls back from the change description, to the subject with its hour,
                    // to the generic "Wijziging".
                    Text(
                        p.changeDetails?.description ?: p.subject?.let { "$it — uur ${p.lessonHour}" } ?: "Wijziging",
                        modifier = Modifier.weight(1f),
                        color = VelvaraTheme.colors.ink,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // Only "Approved" and "Rejected" get their own labels; any other status, null
                    // included, is labelled "Open" in amber.
                    val (label, fg) = when (p.status) {
                        "Approved" -> "Goedgekeurd" to VelvaraTheme.colors.green
                        "Rejected" -> "Afgewezen" to VelvaraTheme.colors.red
                        else       -> "Open" to VelvaraTheme.colors.amber
                    }
                    Pill(label, color = fg, bg = VelvaraTheme.colors.chip)
                }
                Text(
                    "Van ${p.submittedByName ?: "een klasgenoot"} · ${p.yesVotes} ja · ${p.noVotes} nee",
                    color = VelvaraTheme.colors.inkFaint,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Voting UI appears only for status "Pending" or null.
                if (p.status == "Pending" || p.status == null) {
                    // No recorded vote shows Ja/Nee buttons, disabled while an action is loading;
                    // onVote gets the proposal id and true for yes.
                    if (vote == null) {
                        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlineButton("Ja", onClick = { onVote(p.id, true) }, enabled = !loading, fullWidth = false)
                            OutlineButton("Nee", onClick = { onVote(p.id, false) }, enabled = !loading, fullWidth = false)
                        }
                    } else {
                        // A recorded value of "yes" reads as a yes vote; any other recorded value
                        // reads as no.
                        Text(
                            if (vote == "yes") "Jij stemde ja" else "Jij stemde nee",
                            color = VelvaraTheme.colors.accent,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Build a timeline of lesson and gap entries from the day's lessons.
 *
 * Lessons without a start or end time are excluded from the timeline.
 * A gap is only inserted when a lesson starts after the latest end seen so far.
 * Gaps shorter than 2 minutes are suppressed (treated as adjacent lessons).
 */
private fun buildTimeline(lessons: List<Lesson>): List<TimelineEntry> {
    // Untimed lessons are dropped and the rest sorted by start, which the gap logic below depends
    // on.
    val timed = lessons.filter { it.start != null && it.end != null }.sortedBy { it.start }
    if (timed.isEmpty()) return emptyList()

    val entries = mutableListOf<TimelineEntry>()
    // Tracks the latest end time so far, so overlapping lessons don't produce gaps. Example:
    // 08:30–09:20, 09:00–10:10 and 10:20–11:00 give no gap before the second (09:00 is before
    // 09:20), then one gap from 10:10 to 10:20 before the third.
    var maxEndSoFar: LocalTime? = null

    for (lesson in timed) {
        // The filter already removed null times; these elvis checks only give non-null locals for
        // the comparisons below.
        val lessonStart = lesson.start ?: continue
        val lessonEnd = lesson.end ?: continue

        if (maxEndSoFar != null && lessonStart.isAfter(maxEndSoFar)) {
            // toMinutes truncates, so a gap of 1 minute 59 seconds counts as 1 and is not added.
            val gapMinutes = Duration.between(maxEndSoFar, lessonStart).toMinutes()
            if (gapMinutes >= 2) {
                // ScheduleCalculator decides from the gap bounds and all timed lessons whether the
                // gap is a break, which GapRow shows as "Pauze".
                val isPauze = ScheduleCalculator.isPauze(maxEndSoFar, lessonStart, timed)
                entries.add(TimelineEntry.GapEntry(maxEndSoFar, lessonStart, isPauze))
            }
        }

        entries.add(TimelineEntry.LessonEntry(lesson))

        // maxEndSoFar only moves forward, so a short lesson inside a longer one can't pull it back
        // and create a false gap.
        if (maxEndSoFar == null || lessonEnd.isAfter(maxEndSoFar)) {
            maxEndSoFar = lessonEnd
        }
    }

    return entries
}

/**
 * True only for a lesson that isn't cancelled, has both times, and has now in its start-inclusive,
 * end-exclusive range; a lesson missing either time is never current.
 */
internal fun isCurrentLesson(lesson: Lesson, now: LocalTime): Boolean {
    val start = lesson.start ?: return false
    val end = lesson.end ?: return false
    return !lesson.cancelled && !now.isBefore(start) && now.isBefore(end)
}
