/*
 * Builds the schedule screen's scrolling list inside a full-size box whose pointer input is handed
 * to WeekSwipeDetector together with the view model and the shared dragTotal state. The list
 * always starts with the profile header and week pills, then adds a cache banner and a notice
 * banner when the state asks for them. After that it shows exactly one of three bodies: the
 * empty-roster item, the empty-day item, or the lesson timeline followed by optional cancellation
 * and proposal sections and the report footer. All branching reads uiState.value, and the
 * MutableState holders are passed down so child items can share them. For example, the header and
 * the footer both receive showReport.
 */
package info.velvara.app.ui.schedule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import info.velvara.app.domain.DayStatusResult

import java.time.DayOfWeek
import java.time.LocalTime

/**
 * Inhoud van het rooster-scherm binnen de pull-to-refresh-box.
 */
@Composable
internal fun BoxScope.ScheduleScreenContent(
    viewModel: ScheduleViewModel,
    uiState: State<ScheduleUiState>,
    fontScale: Float,
    nowStatus: DayStatusResult?,
    entries: List<TimelineEntry>,
    insertAt: Int,
    nowTime: LocalTime,
    dragTotal: MutableState<Float>,
    onOpenProfile: () -> Unit,
    onOpenRoster: () -> Unit,
    onOpenAlarm: () -> Unit,
    showReport: MutableState<Boolean>,
    proposalSubject: MutableState<String>,
    proposalHour: MutableState<Int>,
    showProposal: MutableState<Boolean>,
) {
    // The pointerInput key is Unit, so the gesture coroutine is not restarted on recomposition and
    // keeps the viewModel and dragTotal it first captured.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) { handleDrag(viewModel, dragTotal) },
        contentAlignment = Alignment.TopStart,
    ) {
        // The 96 dp bottom padding leaves empty space after the last item, and every item is
        // separated by 10 dp.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                profileHeader(
                    onOpenProfile = onOpenProfile,
                    uiState = uiState,
                    viewModel = viewModel,
                    showReport = showReport,
                )
            }
            item { weekPills(viewModel, uiState) }

            // Banner wanneer gecachte data getoond wordt.
            if (uiState.value.fromCache) {
                item { cacheBanner(viewModel) }
            }

            // Any non-null notice gets a banner, even an empty string.
            uiState.value.notice?.let { notice ->
                item { noticeBanner(notice, viewModel, uiState) }
            }

            when {
                // The branch order matters: without a schedule, the empty-roster item wins even if
                // lessons is non-empty, and the lessons check only runs when a schedule exists.
                !uiState.value.hasSchedule -> item { emptyState(onOpenRoster) }
                uiState.value.lessons.isEmpty() -> {
                    // The weekend test uses the selected date, not today. Selecting a Saturday
                    // gives true even when viewed on a Monday.
                    val isWeekend = uiState.value.selectedDate.dayOfWeek == DayOfWeek.SATURDAY ||
                        uiState.value.selectedDate.dayOfWeek == DayOfWeek.SUNDAY
                    item { emptyDay(isWeekend, onOpenAlarm, uiState) }
                }
                else -> {
                    item {
                        // The whole timeline is a single lazy item, so its lessons are not
                        // recycled individually by the LazyColumn.
                        lessonList(fontScale, nowStatus, entries, insertAt, nowTime, uiState, viewModel)
                    }

                    // Uitvalmelding-sectie (alleen voor vandaag, als er meldingen zijn).
                    if (uiState.value.isToday && uiState.value.cancellations.isNotEmpty()) {
                        // Both conditions are required: cancellations exist for the state but are
                        // hidden whenever a day other than today is selected.
                        item {
                            // remember keyed on viewModel keeps the same callback instance across
                            // recompositions until the view model changes.
                            CancellationsSection(
                                cancellations = uiState.value.cancellations,
                                loading = uiState.value.actionLoading,
                                onVote = remember(viewModel) { voteCancellationFunction(viewModel) },
                            )
                        }
                    }

                    // Voorstellen-sectie (alleen als er voorstellen zijn voor de geselecteerde dag).
                    val proposals = viewModel.proposalsForSelected()
                    // proposalsForSelected is called again each time the list content is rebuilt,
                    // so a changed selection is picked up on the next recomposition.
                    if (proposals.isNotEmpty()) {
                        item {
                            ProposalsSection(
                                proposals = proposals,
                                userVotes = uiState.value.userVotes,
                                loading = uiState.value.actionLoading,
                                onVote = remember(viewModel) { viewModel::voteProposal },
                            )
                        }
                    }

                    // The footer lives inside the lessons branch, so it is absent on both empty
                    // states.
                    item {
                        reportFooter(
                            uiState = uiState,
                            nowTime = nowTime,
                            showReport = showReport,
                            proposalSubject = proposalSubject,
                            proposalHour = proposalHour,
                            showProposal = showProposal,
                        )
                    }
                }
            }
        }
    }
}

// The list items of the screen, each drawn by its item class.

@Composable
private fun LazyItemScope.profileHeader(
    onOpenProfile: () -> Unit,
    uiState: State<ScheduleUiState>,
    viewModel: ScheduleViewModel,
    showReport: MutableState<Boolean>,
) = ScheduleHeaderItem(onOpenProfile, uiState, viewModel, showReport)(this, 0)

/**
 * Like the header and footer, this wrapper invokes the item object directly with the item scope
 * and 0.
 */
@Composable
private fun LazyItemScope.weekPills(viewModel: ScheduleViewModel, uiState: State<ScheduleUiState>) =
    WeekPillsItem(viewModel, uiState)(this, 0)

@Composable
private fun LazyItemScope.cacheBanner(viewModel: ScheduleViewModel) = OfflineBannerItem(viewModel)(this, 0)

/**
 * The banners and empty states instead call Content on the item object, with the item scope as
 * receiver.
 */
@Composable
private fun LazyItemScope.noticeBanner(notice: String, viewModel: ScheduleViewModel, uiState: State<ScheduleUiState>) =
    with(ScheduleNoticeBanner(notice, viewModel, uiState)) { Content() }

@Composable
private fun LazyItemScope.emptyState(onOpenRoster: () -> Unit) = with(EmptyRosterItem(onOpenRoster)) { Content() }

@Composable
private fun LazyItemScope.emptyDay(isWeekend: Boolean, onOpenAlarm: () -> Unit, uiState: State<ScheduleUiState>) =
    with(EmptyDayItem(isWeekend, onOpenAlarm, uiState)) { Content() }

/**
 * Unlike the other wrappers, this one calls ScheduleItemContent as a plain function with all
 * timeline inputs.
 */
@Composable
private fun LazyItemScope.lessonList(
    fontScale: Float,
    nowStatus: DayStatusResult?,
    entries: List<TimelineEntry>,
    insertAt: Int,
    nowTime: LocalTime,
    uiState: State<ScheduleUiState>,
    viewModel: ScheduleViewModel,
) = ScheduleItemContent(fontScale, nowStatus, entries, insertAt, nowTime, uiState, viewModel)

@Composable
private fun LazyItemScope.reportFooter(
    uiState: State<ScheduleUiState>,
    nowTime: LocalTime,
    showReport: MutableState<Boolean>,
    proposalSubject: MutableState<String>,
    proposalHour: MutableState<Int>,
    showProposal: MutableState<Boolean>,
) = ReportItem(uiState, nowTime, showReport, proposalSubject, proposalHour, showProposal)(this, 0)

/**
 * This suspends inside the pointer-input coroutine for as long as the detector runs.
 */
private suspend fun PointerInputScope.handleDrag(viewModel: ScheduleViewModel, dragTotal: MutableState<Float>) =
    WeekSwipeDetector(viewModel, dragTotal)(this)
