package info.velvara.app.ui.schedule

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import info.velvara.app.domain.model.Lesson
import info.velvara.app.ui.components.Kicker
import info.velvara.app.ui.components.Pill
import info.velvara.app.ui.components.TIconButton
import info.velvara.app.ui.components.UserAvatar
import info.velvara.app.ui.components.dutchLong
import info.velvara.app.ui.theme.VelvaraTheme
import java.time.ZonedDateTime

// Accessors for the schedule screen's remembered state.

private fun isNoticeDialogOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun setNoticeDialogOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }

private fun isSheetOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun setSheetOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }

private fun subjectText(state: MutableState<String>): String = state.value

private fun hourValue(state: MutableState<Int>): Int = state.value

internal fun setHourValue(state: MutableState<Int>, next: Int) { state.value = next }

internal fun zoomFraction(state: MutableState<Float>): Float = state.value
internal fun setZoomFraction(state: MutableState<Float>, next: Float) { state.value = next }

private fun dateTimeValue(state: MutableState<ZonedDateTime>): ZonedDateTime = state.value

private fun pickLessonHour(
    lesson: Lesson,
    model: ScheduleViewModel,
    hourState: MutableState<Int>,
    noticeState: MutableState<Boolean>,
) {
    // The hour is stored and the selection cleared before the notice flag turns on, so the dialog
    // opens with no lesson still selected.
    hourState.value = lesson.hour
    model.selectLesson(null)
    noticeState.value = true
}

private fun pickLessonSubject(
    lesson: Lesson,
    model: ScheduleViewModel,
    subjectState: MutableState<String>,
    hourState: MutableState<Int>,
    sheetState: MutableState<Boolean>,
) {
    // Copies both subject and hour from the lesson, unlike pickLessonHour, then clears the
    // selection before the sheet opens.
    subjectState.value = lesson.subject
    hourState.value = lesson.hour
    model.selectLesson(null)
    sheetState.value = true
}

/**
 * Both close paths call clearNotice, so dismissing the dialog or the sheet always clears the
 * model's notice.
 */
private fun closeNoticeDialog(model: ScheduleViewModel, noticeState: MutableState<Boolean>) {
    setNoticeDialogOpen(noticeState, false)
    model.clearNotice()
}

private fun closeSheet(model: ScheduleViewModel, sheetState: MutableState<Boolean>) {
    setSheetOpen(sheetState, false)
    model.clearNotice()
}

@Composable
internal fun ScheduleHeader(
    state: ScheduleUiState,
    onAvatarClick: () -> Unit,
    onReportClick: () -> Unit,
    onTodayClick: () -> Unit,
) {
    // statusBarsPadding keeps the header below the system status bar.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(top = 8.dp, bottom = 0.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Title block: the selected date above the page title.
        val fontScale = LocalDensity.current.fontScale
        // weight(1f) gives the title block only the width left after the pill, button and avatar,
        // so a long title ellipsizes on one line.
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
            // clickable sits before padding, so the 6dp end gap is part of the tap area.
            Pill(
                text = "Vandaag",
                modifier = Modifier
                    .clickable(onClick = onTodayClick)
                    .padding(end = 6.dp),
                bg = VelvaraTheme.colors.accent,
                fg = VelvaraTheme.colors.accentSoft,
            )
        }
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
            // With no user, avatarUrl and naam are both passed as null.
            UserAvatar(
                imageUrl = state.user?.avatarUrl,
                naam = state.user?.naam,
                size = 40.dp,
            )
        }
    }
}
