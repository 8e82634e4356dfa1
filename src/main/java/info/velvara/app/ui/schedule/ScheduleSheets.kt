package info.velvara.app.ui.schedule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import info.velvara.app.data.api.dto.HomeworkItemDto
import info.velvara.app.domain.model.Lesson
import info.velvara.app.ui.components.BannerTone
import info.velvara.app.ui.components.InlineBanner
import info.velvara.app.ui.components.Kicker
import info.velvara.app.ui.components.OutlineButton
import info.velvara.app.ui.components.Pill
import info.velvara.app.ui.components.PrimaryButton
import info.velvara.app.ui.components.TTextField
import info.velvara.app.ui.components.clock
import info.velvara.app.ui.components.dutchLong
import info.velvara.app.ui.theme.VelvaraTheme
import java.time.LocalDate

/** Bottom sheet in the screen's colours, opened fully. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ScheduleSheet(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = VelvaraTheme.colors.paper,
    ) {
        Column(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 28.dp), content = content)
    }
}

/** "Uur 3" with − and + buttons; hours run from 1 to 12. */
@Composable
private fun HourStepper(label: String, hour: Int, onChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(label, modifier = Modifier.weight(1f), color = VelvaraTheme.colors.inkSoft, style = MaterialTheme.typography.bodyMedium)
        OutlineButton("−", onClick = { onChange(hour - 1) }, enabled = hour > 1, fullWidth = false)
        Text("Uur $hour", color = VelvaraTheme.colors.ink, style = MaterialTheme.typography.titleMedium)
        OutlineButton("+", onClick = { onChange(hour + 1) }, enabled = hour < 12, fullWidth = false)
    }
}

@Composable
private fun SheetNotice(notice: String?, error: Boolean) {
    notice?.let {
        Spacer(Modifier.height(10.dp))
        InlineBanner(message = it, tone = if (error) BannerTone.ERROR else BannerTone.SUCCESS)
    }
}

/** Details of a tapped lesson, its homework and the report / change actions. */
@Composable
internal fun LessonDetailSheet(
    lesson: Lesson,
    selectedDate: LocalDate,
    isToday: Boolean,
    homework: HomeworkItemDto?,
    onOpenHomework: () -> Unit,
    onCancelAction: () -> Unit,
    onProposeNext: () -> Unit,
    onClose: () -> Unit,
) {
    ScheduleSheet(onDismiss = onClose) {
        Kicker(selectedDate.dutchLong())
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                lesson.subject.ifBlank { "Les" },
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.headlineSmall,
                color = VelvaraTheme.colors.ink,
            )
            when {
                lesson.isCancelled -> Pill(text = "Vervallen", color = VelvaraTheme.colors.red, bg = VelvaraTheme.colors.chip)
                lesson.isSub -> Pill(text = "Gewijzigd", color = VelvaraTheme.colors.amber, bg = VelvaraTheme.colors.chip)
            }
        }
        val time = listOfNotNull(lesson.start?.clock(), lesson.end?.clock()).joinToString("–")
        Text(
            listOf("Uur ${lesson.hour}", time, lesson.room.takeIf { it.isNotBlank() }?.let { "Lokaal $it" }, lesson.teacher)
                .filter { !it.isNullOrBlank() }.joinToString(" · "),
            style = MaterialTheme.typography.bodyMedium,
            color = VelvaraTheme.colors.inkSoft,
        )
        homework?.let { hw ->
            Spacer(Modifier.height(12.dp))
            Kicker("Huiswerk")
            Text(
                hw.homeworkText ?: hw.bodyText ?: "Huiswerk voor dit uur.",
                style = MaterialTheme.typography.bodyMedium,
                color = VelvaraTheme.colors.ink,
            )
            Spacer(Modifier.height(6.dp))
            OutlineButton("Naar huiswerk", onClick = onOpenHomework)
        }
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Cancellations are reported for today only.
            if (isToday) {
                val label = when {
                    lesson.isCancelled -> "Toch les"
                    lesson.isSub -> "Wijziging terugdraaien"
                    else -> "Uitval melden"
                }
                PrimaryButton(text = label, onClick = onCancelAction, modifier = Modifier.weight(1f))
            }
            OutlineButton(text = "Wijziging", onClick = onProposeNext, modifier = Modifier.weight(1f))
        }
    }
}

/** Report that a lesson today is cancelled; the teacher code is optional. */
@Composable
internal fun ReportCancellationSheet(
    initialHour: Int,
    loading: Boolean,
    notice: String?,
    error: Boolean,
    onSubmit: (Int, String) -> Unit,
    onDismiss: () -> Unit,
) {
    var hour by remember { mutableIntStateOf(initialHour) }
    var teacher by remember { mutableStateOf("") }
    ScheduleSheet(onDismiss = onDismiss) {
        Kicker("Lesuitval melden")
        Text("Welk uur valt uit?", style = MaterialTheme.typography.titleLarge, color = VelvaraTheme.colors.ink)
        Text(
            "Iedereen in je klas krijgt meteen een seintje.",
            style = MaterialTheme.typography.bodySmall,
            color = VelvaraTheme.colors.inkSoft,
        )
        Spacer(Modifier.height(12.dp))
        HourStepper("Lesuur", hour) { hour = it }
        Spacer(Modifier.height(10.dp))
        TTextField(value = teacher, onValueChange = { teacher = it }, label = "Docentcode (optioneel)", placeholder = "ABC")
        SheetNotice(notice, error)
        Spacer(Modifier.height(14.dp))
        PrimaryButton(text = "Melden", onClick = { onSubmit(hour, teacher) }, loading = loading, modifier = Modifier.fillMaxWidth())
    }
}

/** Propose a change to a lesson: other hour, subject, teacher and a note. */
@Composable
internal fun SubmitProposalSheet(
    initialDate: String,
    initialHour: Int,
    loading: Boolean,
    notice: String?,
    error: Boolean,
    onSubmit: (Int, Int, String, String, String) -> Unit,
    onDismiss: () -> Unit,
) {
    var originalHour by remember { mutableIntStateOf(initialHour) }
    var newHour by remember { mutableIntStateOf(initialHour) }
    var subject by remember { mutableStateOf("") }
    var teacher by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    ScheduleSheet(onDismiss = onDismiss) {
        Kicker(runCatching { LocalDate.parse(initialDate).dutchLong() }.getOrDefault("Leswijziging"))
        Text("Wat verandert er?", style = MaterialTheme.typography.titleLarge, color = VelvaraTheme.colors.ink)
        Spacer(Modifier.height(12.dp))
        HourStepper("Was", originalHour) { originalHour = it }
        HourStepper("Wordt", newHour) { newHour = it }
        Spacer(Modifier.height(10.dp))
        TTextField(value = subject, onValueChange = { subject = it }, label = "Vak")
        Spacer(Modifier.height(8.dp))
        TTextField(value = teacher, onValueChange = { teacher = it }, label = "Docent (optioneel)")
        Spacer(Modifier.height(8.dp))
        TTextField(value = note, onValueChange = { note = it }, label = "Toelichting (optioneel)")
        SheetNotice(notice, error)
        Spacer(Modifier.height(14.dp))
        PrimaryButton(
            text = "Wijziging doorgeven",
            onClick = { onSubmit(originalHour, newHour, subject, teacher, note) },
            loading = loading,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
