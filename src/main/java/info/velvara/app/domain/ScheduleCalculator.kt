/*
 * Works out which phase of the school day the given moment falls in, from that day's lessons, and
 * returns it as a DayStatusResult. The checks run in a fixed order: weekend, no linked schedule, a
 * cancelled lesson in progress, no active lessons, an active lesson in progress, a coming lesson
 * (before the first one or in a gap), and finally the time after the last lesson. Timed phases
 * also carry start, end, minutes left and a progress fraction. A gap is classified with
 * typicalLessonMinutes, the most frequent positive lesson length. The object holds no state
 * between calls.
 */
package info.velvara.app.domain

import info.velvara.app.domain.model.Lesson
import java.time.Duration
import java.time.LocalTime
import java.time.ZonedDateTime

/**
 * Pure derivation of "welke fase zit ik nu?" op basis van een dag-aggregatie
 * van [Lesson]s. Geen Android-afhankelijkheden — alleen `java.time` — zodat
 * deze logica in isolation unit-testbaar is.
 *
 * Pauze wordt afgeleid uit de gap-duur tov de typische lesduur van de dag.
 */
object ScheduleCalculator {

    /** Default typische lesduur in minuten als de dag geen lessen heeft. */
    private const val DEFAULT_LESSON_MINUTES: Long = 50

    /**
     * Bereken de [DayStatusResult] voor [now]. Als [hasSchedule] false is
     * behandelen we dit als "geen rooster gelinkt" — geen lessen-data.
     * Accepteert optioneel een expliciet einde-dag tijdstip.
     */
    fun compute(
        lessons: List<Lesson>,
        now: ZonedDateTime,
        hasSchedule: Boolean,
        eindTijd: LocalTime? = null,
    ): DayStatusResult {
        val today = now.toLocalDate()
        val time = now.toLocalTime()

        // Checked before hasSchedule, so a weekend date gives WEEKEND even when no schedule is
        // linked.
        if (LessonFilter.isWeekend(today)) {
            return DayStatusResult(
                status = DayStatus.WEEKEND,
                title = "Weekend",
                kicker = "Nu — weekend",
                sub = "Geen lessen vandaag",
            )
        }

        if (!hasSchedule) {
            return DayStatusResult(
                status = DayStatus.GEEN_ROOSTER,
                title = "Geen rooster",
                kicker = "Nu",
                sub = "Koppel je rooster om je status te zien",
            )
        }

        // Lessons lacking a start or end are dropped, and sorting by start makes firstOrNull below
        // find the earliest match.
        val sorted = lessons
            .filter { it.start != null && it.end != null }
            .sortedBy { it.start }

        // Matches a cancelled lesson whose half-open interval [start, end) contains now. It is
        // tested before the active lessons, so a cancelled lesson overlapping an active one yields
        // VELVARA.
        val pauzeLesInNu = sorted.firstOrNull { les ->
            val s = les.start
            val e = les.end
            s != null && e != null && les.cancelled && !time.isBefore(s) && time.isBefore(e)
        }
        if (pauzeLesInNu != null) {
            val start = pauzeLesInNu.start ?: LocalTime.MIN
            val end = pauzeLesInNu.end ?: LocalTime.MAX
            // The total is kept at one second or more so zero-length or inverted lessons cannot
            // divide by zero. Elapsed time is clamped to [0, total], so for 09:00–09:50 at 09:20
            // progress is 1200/3000 = 0.4.
            val totalSec = Duration.between(start, end).seconds.coerceAtLeast(1L)
            val elapsedSec = Duration.between(start, time).seconds.coerceIn(0, totalSec)
            // toMinutes truncates, so at 09:49:30 with the end at 09:50 this is 0.
            val remainMin = Duration.between(time, end).toMinutes()

            return DayStatusResult(
                status = DayStatus.VELVARA,
                title = "Velvara",
                kicker = "Nu — velvara",
                sub = "Vervallen: " + pauzeLesInNu.subject.takeIf { it.isNotBlank() }.orEmpty().ifBlank { "les" },
                until = end,
                currentLesson = pauzeLesInNu,
                minutesLeft = remainMin,
                progress = elapsedSec.toFloat() / totalSec.toFloat(),
                start = start,
                end = end,
            )
        }

        val actieveLessen = sorted.filterNot { it.cancelled }
        // Empty when no lesson has both times or when every timed lesson is cancelled.
        if (actieveLessen.isEmpty()) {
            return DayStatusResult(
                status = DayStatus.VRIJ,
                title = "Vrij",
                kicker = "Nu — vrij",
                sub = when {
                    // Uses the unfiltered list, so a cancelled lesson without times still counts,
                    // and the message only shows before 16:00.
                    lessons.any { it.cancelled } && time.isBefore(LocalTime.of(16, 0)) -> "Je lessen vervallen vandaag"
                    else -> "Geen lessen vandaag"
                },
                until = eindTijd,
            )
        }

        // Uses the same half-open test, so at exactly the end time a lesson is no longer current
        // and the next-lesson logic takes over.
        val lesInNu = actieveLessen.firstOrNull { les ->
            val s = les.start
            val e = les.end
            s != null && e != null && !time.isBefore(s) && time.isBefore(e)
        }

        if (lesInNu != null) {
            val start = lesInNu.start ?: LocalTime.MIN
            val end = lesInNu.end ?: LocalTime.MAX

            val totalSec = Duration.between(start, end).seconds.coerceAtLeast(1L)
            val elapsedSec = Duration.between(start, time).seconds.coerceIn(0, totalSec)
            val remainMin = Duration.between(time, end).toMinutes()

            return DayStatusResult(
                status = DayStatus.LES,
                title = "Les",
                kicker = "Nu — les",
                sub = lesInNu.subject.ifBlank { "Les" } +
                    if (lesInNu.room.isNotBlank()) " — lokaal ${lesInNu.room}" else "",
                until = end,
                currentLesson = lesInNu,
                minutesLeft = remainMin,
                progress = elapsedSec.toFloat() / totalSec.toFloat(),
                start = start,
                end = end,
            )
        }

        // Strictly after now, because a lesson starting exactly now was already caught as the
        // current lesson.
        val volgendeLes = actieveLessen.firstOrNull { les -> les.start?.isAfter(time) == true }

        if (volgendeLes != null) {
            val vanaf = volgendeLes.start ?: time
            // Takes the last lesson in start order whose end is at or before now. This previous
            // lesson bounds the gap.
            val laatsteEerder = actieveLessen.lastOrNull { les ->
                val e = les.end
                e != null && !e.isAfter(time)
            }

            // No active lesson has ended yet, so now is before the first lesson. This result sets
            // no progress.
            if (laatsteEerder == null) {
                val minutenTot = Duration.between(time, vanaf).toMinutes()
                return DayStatusResult(
                    status = DayStatus.VOOR,
                    title = "Vrij",
                    kicker = "Nu — vrij",
                    sub = "Eerste les om ${LessonFilter.formatTime(vanaf)} — ${volgendeLes.subject.takeIf { it.isNotBlank() }.orEmpty().ifBlank { "les" } }",
                    until = vanaf,
                    nextLesson = volgendeLes,
                    minutesLeft = minutenTot,
                    start = time,
                    end = vanaf,
                )
            }

            val laatsteEindeNodig = laatsteEerder.end ?: time
            // The gap counts as a pause only when it is strictly shorter than the typical length.
            // With a typical length of 50, a 15-minute gap is PAUZE and a 50-minute gap is
            // VELVARA.
            val isPauze = Duration.between(laatsteEindeNodig, vanaf).toMinutes() <
                typicalLessonMinutes(actieveLessen)
            // Progress runs over the whole gap from the previous end to the next start. For the
            // gap 10:40–10:55 at 10:45 that is 300/900, about 0.33.
            val restMin = Duration.between(time, vanaf).toMinutes()
            val totalSec = Duration.between(laatsteEindeNodig, vanaf).seconds.coerceAtLeast(1L)
            val elapsedSec = Duration.between(laatsteEindeNodig, time).seconds.coerceIn(0, totalSec)

            return DayStatusResult(
                status = if (isPauze) DayStatus.PAUZE else DayStatus.VELVARA,
                title = if (isPauze) "Pauze" else "Velvara",
                kicker = if (isPauze) "Nu — pauze" else "Nu — velvara",
                sub = "Daarna: " + volgendeLes.subject.takeIf { it.isNotBlank() }.orEmpty().ifBlank { "les" },
                until = vanaf,
                nextLesson = volgendeLes,
                minutesLeft = restMin,
                progress = elapsedSec.toFloat() / totalSec.toFloat(),
                start = laatsteEindeNodig,
                end = vanaf,
            )
        }

        // Reached only when no active lesson is current or still to come, so the list is non-empty
        // and last() cannot throw.
        val laatsteEnd = actieveLessen.last().end
        // Falls back to eindTijd and then to now when the last lesson has no end.
        val dagEind = laatsteEnd ?: eindTijd ?: time

        return DayStatusResult(
            status = DayStatus.VRIJ,
            title = "Vrij",
            kicker = "Nu — vrij",
            sub = if (time.isAfter(dagEind)) "Geen les meer" else "Geen les meer vandaag",
            until = eindTijd ?: dagEind,
            start = dagEind,
            end = dagEind,
        )
    }

    /**
     * Bepaal de "typische lesduur" voor deze dag. Pak de meest-voorkomende
     * duur uit de lessen (bij gelijkspel de kortste). Als er geen lessen met
     * een positieve duur zijn: default 50 minuten.
     */
    fun typicalLessonMinutes(lessons: List<Lesson>): Long {
        // Lessons with missing times, or with a length under one minute or negative, add no
        // duration.
        val durations = lessons.mapNotNull { les ->
            val s = les.start
            val e = les.end
            if (s != null && e != null) {
                Duration.between(s, e).toMinutes().takeIf { it > 0 }
            } else {
                null
            }
        }.sorted()
        if (durations.isEmpty()) return DEFAULT_LESSON_MINUTES

        // A run-length scan over the sorted durations. A later run replaces the best only when it
        // is strictly longer, so ties keep the shorter duration. For [45, 50, 50, 90, 90] the
        // 50-run beats 45, and the equal 90-run does not replace it, giving 50.
        var bestVal = durations.first()
        var bestCount = 1
        var current = durations.first()
        var count = 1

        for (i in 1 until durations.size) {
            if (durations[i] == current) {
                count++
            } else {
                if (count > bestCount) {
                    bestCount = count
                    bestVal = current
                }
                current = durations[i]
                count = 1
            }
        }

        // The final run is never closed inside the loop, so it is compared here. bestCount is not
        // updated because nothing reads it afterwards.
        if (count > bestCount) {
            bestVal = current
        }

        return bestVal
    }

    /**
     * True als zo'n gap een "pauze" voorstelt (i.e. korter dan een typische
     * les).
     */
    fun isPauze(start: LocalTime, end: LocalTime, lessons: List<Lesson>): Boolean {
        val gapMinuten = Duration.between(start, end).toMinutes()
        val typisch = typicalLessonMinutes(lessons)
        // Uses the same strict comparison as the gap check in compute. A gap exactly one typical
        // length long is therefore not a pause.
        return gapMinuten < typisch
    }
}
