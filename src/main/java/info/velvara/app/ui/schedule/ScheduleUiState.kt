package info.velvara.app.ui.schedule

import info.velvara.app.data.api.dto.CancellationDto
import info.velvara.app.data.api.dto.HomeworkItemDto
import info.velvara.app.data.api.dto.ProposalDto
import info.velvara.app.data.api.dto.RosterStateDto
import info.velvara.app.data.api.dto.UserDto
import info.velvara.app.data.api.toWeek
import info.velvara.app.domain.AlarmPlanner
import info.velvara.app.domain.LessonFilter
import info.velvara.app.domain.model.Lesson

import java.time.LocalDate
import java.time.LocalTime

/** Volledige UI-state van het rooster-scherm. */
data class ScheduleUiState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val fromCache: Boolean = false,
    val error: String? = null,
    val user: UserDto? = null,
    val roster: RosterStateDto? = null,
    val selectedDate: LocalDate = LocalDate.now(AlarmPlanner.zone),
    val cancellations: List<CancellationDto> = emptyList(),
    val proposals: List<ProposalDto> = emptyList(),
    /** Stemkeuze van de gebruiker per voorstel. */
    val userVotes: Map<String, String> = emptyMap(),
    val klas: String? = null,
    val notice: String? = null,
    val noticeError: Boolean = false,
    val actionLoading: Boolean = false,
    val selectedLesson: Lesson? = null,
    val earlierExpanded: Boolean = false,
    val homework: List<HomeworkItemDto> = emptyList(),
) {
    /** Zijn er lesuren om te tonen? Waar bij een gekoppeld roster, een vast rooster
     *  of een weekrooster met minstens één niet-lege dag. */
    val hasSchedule: Boolean
        get() =
            (roster?.linked == true) ||
                (
                    user?.hasFixedSchedule == true ||
                        (user?.weeklySchedule?.values?.any { it.isNotEmpty() } == true)
                )

    /**
     * Computed on each read in the planner's zone, so isToday follows the clock past midnight.
     */
    val today: LocalDate get() = LocalDate.now(AlarmPlanner.zone)
    val isToday: Boolean get() = selectedDate == today

    /** Weekrooster van de gebruiker, leeg zonder gebruiker. */
    val week: Map<String, List<Lesson>> get() = user?.toWeek() ?: emptyMap()

    /** Lesuren van de gekozen dag. */
    val lessons: List<Lesson> get() = LessonFilter.forDate(week, selectedDate)

    /** Alleen actieve uren — voor header en eerste/laatste uur. */
    val activeLessons: List<Lesson> get() = lessons.filter { it.isActive }

    /**
     * Lessons without a start or end time are ignored; null when no active lesson has one.
     */
    val firstStart: LocalTime? get() = activeLessons.mapNotNull { it.start }.minOrNull()
    val lastEnd: LocalTime? get() = activeLessons.mapNotNull { it.end }.maxOrNull()

    /** Huiswerk dat aan een specifiek uur op een specifieke dag hangt. Matcht op
     *  het lesuur-nummer of op het start-tijdstip van het uur ("09:34"). */
    fun homeworkFor(
        lesson: Lesson,
        date: LocalDate,
    ): HomeworkItemDto? {
        // ISO date ("2024-09-02" style), compared with the first 10 characters of the homework
        // date.
        val dateStr = date.toString()
        // Both sides are cut to "HH:mm" so a start stored with seconds still matches the lesson's
        // start minute.
        val startStr = lesson.start?.toString()?.take(5) // "09:34"
        // Only items flagged as homework on that day count; the first item matching hour or start
        // time wins.
        return homework.firstOrNull { hw ->
            hw.hasHomework &&
                hw.date?.take(10) == dateStr &&
                (
                    (hw.lessonNumber ?: 0) == lesson.hour ||
                        (startStr != null && hw.startsAt?.take(5) == startStr)
                )
        }
    }

    fun homeworkForSelected(lesson: Lesson): HomeworkItemDto? = homeworkFor(lesson, selectedDate)

    /** Dagbalk die zichtbaar moet zijn: ma–vr altijd, en za/zo alleen als er zaterdag-
     *  of zondaglessen zijn. */
    val displayDays: List<LocalDate>
        get() {
            // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so a Wednesday (3) steps
            // back 2 days to its Monday.
            val monday = selectedDate.minusDays((selectedDate.dayOfWeek.value - 1).toLong())
            // Offsets 5 and 6 from Monday are Saturday and Sunday; both weekend days appear
            // together if either has lessons.
            val hasWeekend = (5..6)
                .map { monday.plusDays(it.toLong()) }
                .any { LessonFilter.forDate(week, it).isNotEmpty() }
            val n = if (hasWeekend) 7 else 5
            return (0 until n).map { monday.plusDays(it.toLong()) }
        }
}
