package info.velvara.app.domain

import info.velvara.app.domain.model.Lesson
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Turns the week's lessons and a lead time in minutes into a single concrete
 * [AlarmPlan]: the first active lesson of the next school day whose trigger
 * is still in the future, the Instant to ring at, and metadata for display.
 */
object AlarmPlanner {

    /**
     * Local trigger times become Instants in this zone. In a spring-forward gap, java.time moves
     * the time later by the gap length.
     */
    val zone: ZoneId = ZoneId.of("Europe/Amsterdam")

    /**
     * Pick the first active lesson of the next weekday, starting from [now],
     * and compute its alarm-trigger instant. If that trigger would land in
     * the past, the whole day is skipped and the next weekday is tried.
     *
     * Returns null when no such lesson is found within today and the
     * following 14 days.
     */
    fun planNextAlarm(
        now: ZonedDateTime,
        week: Map<String, List<Lesson>>,
        leadMinutes: Int,
        /**
         * Optional fixed wall-clock time on lesson days. When non-null,
         * the alarm fires at this time instead of `lessonStart - leadMinutes`,
         * but is otherwise treated normally (skipped if in the past, etc.).
         */
        overrideTime: LocalTime?,
    ): AlarmPlan? {
        // For example, 300 becomes 240 and -5 becomes 0.
        val lead = leadMinutes.coerceIn(0, 240) // sanity clamp: 0–4h
        // Search day-by-day from today until we find a day whose trigger is
        // still in the future, for at most 15 days.
        for (offset in 0..14) {
            // Offsets 0 to 14 cover today plus the next 14 calendar days. Weekend days use up
            // offsets too.
            val date = now.toLocalDate().plusDays(offset.toLong())
            if (date.dayOfWeek == DayOfWeek.SATURDAY || date.dayOfWeek == DayOfWeek.SUNDAY) continue
            val todays = LessonFilter.forDate(week, date)
                .filter { it.isActive }
                .sortedBy { it.start }
            if (todays.isEmpty()) continue

            val first = todays.first()
            val firstStart = first.start ?: continue
            // An override replaces the lead entirely. It is not checked against the lesson start,
            // so it may fall after the lesson begins.
            val trigger = if (overrideTime != null) {
                // Fixed wall-clock time on lesson days.
                date.atTime(overrideTime)
            } else {
                // Lesson start minus the lead in minutes.
                val startDt = LocalDateTime.of(date, firstStart)
                startDt.minusMinutes(lead.toLong())
            }
            // The check is strictly after, so a trigger equal to now moves on to the next lesson
            // day.
            if (trigger.isAfter(now.toLocalDateTime())) {
                return AlarmPlan(
                    triggerAt = trigger.atZone(zone).toInstant(),
                    lessonStart = firstStart,
                    subject = first.subject.takeIf { it.isNullOrBlank().not() },
                    room = first.room.takeIf { it.isNullOrBlank().not() },
                    dayLabel = labelFor(date, now.toLocalDate()),
                    date = date,
                )
            }
        }
        return null
    }

    /** "vandaag" / "morgen" / lowercase day name for the given date. */
    fun labelFor(date: LocalDate, today: LocalDate): String = when (date) {
        // Both branches compare by date equality against [today], not against the trigger's date.
        today -> "vandaag"
        today.plusDays(1) -> "morgen"
        else -> LessonFilter.dayName(date).lowercase()
    }

    /** Returns the day label stored in [plan]. */
    fun dayLabelOf(plan: AlarmPlan): String = plan.dayLabel

    /** Whether [triggerAt] lies after [nowMillis]. */
    fun isFutureTrigger(triggerAt: Instant, nowMillis: Long): Boolean =
        triggerAt.toEpochMilli() > nowMillis
}
