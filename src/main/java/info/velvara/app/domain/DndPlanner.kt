/*
 * Turns the weekly timetable into do-not-disturb periods. intervalsForDay keeps active lessons
 * that have both times and an end after the start. It places them on the date, sorts and merges
 * them, and converts them to instants in the zone. intervalsForDays repeats this for each weekday,
 * taking that day's lessons from LessonFilter, and removes repeated intervals.
 */
package info.velvara.app.domain

import info.velvara.app.domain.model.Lesson
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

// Bouwt niet-storen-intervallen uit het weekrooster.
object DndPlanner {

    fun intervalsForDay(
        date: LocalDate,
        lessons: List<Lesson>,
        zone: ZoneId,
    ): List<DndInterval> {
        val spans = lessons.asSequence()
            .filter { it.isActive }
            .mapNotNull { lesson ->
                val start = lesson.start ?: return@mapNotNull null
                val end = lesson.end ?: return@mapNotNull null
                if (!end.isAfter(start)) return@mapNotNull null // geen les met eindtijd <= begintijd
                date.atTime(start) to date.atTime(end)
            }
            .sortedBy { it.first }
            .toList()

        // Aaneengesloten of overlappende lesblokken samenvoegen.
        val merged = mutableListOf<Pair<LocalDateTime, LocalDateTime>>()
        for ((start, end) in spans) {
            val last = merged.lastOrNull()
            // Sorting makes one pass enough, and touching blocks merge as well, so 08:30–09:20
            // then 09:20–10:10 become 08:30–10:10; maxOf keeps a contained block from shortening
            // the end.
            if (last != null && !start.isAfter(last.second)) {
                merged[merged.lastIndex] = last.first to maxOf(last.second, end)
            } else {
                merged.add(start to end)
            }
        }

        return merged.map { (start, end) ->
            DndInterval(start.atZone(zone).toInstant(), end.atZone(zone).toInstant())
        }
    }

    /**
     * Intervallen voor [days] dagen (begrensd op 1–31) vanaf [from];
     * weekenddagen worden overgeslagen en dubbele intervallen verwijderd.
     */
    fun intervalsForDays(
        from: LocalDate,
        days: Int,
        week: Map<String, List<Lesson>>,
        zone: ZoneId,
    ): List<DndInterval> {
        val out = mutableListOf<DndInterval>()
        // The count is clamped, so 0 gives one day and 40 gives 31, and skipped weekend days still
        // count toward it.
        for (d in 0 until days.coerceIn(1, 31)) {
            val date = from.plusDays(d.toLong())
            if (LessonFilter.isWeekend(date)) continue
            out.addAll(intervalsForDay(date, LessonFilter.forDate(week, date), zone))
        }
        return out.distinct()
    }
}
