/*
 * Chooses the school day the Tas tab is prefilled for, and supplies that day's distinct subjects
 * and default packing items. targetDay takes each date's lessons through LessonFilter, keeps the
 * active ones and converts them with subject labels from PackSubjects. subjectsFor and presetItems
 * then match on PackSubjects.key, so codes and full names count as the same subject.
 */
package info.velvara.app.domain

import info.velvara.app.domain.model.Lesson
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Bepaalt welke lesdag in de Tas-tab voorafgevuld wordt.
 *
 * De eerstvolgende relevante dag is: vandaag, zolang er vandaag nog minstens
 * een actieve les ligt die nog niet begonnen is; anders de eerstvolgende
 * schooldag met actieve lessen (weekend overgeslagen).
 */
object PackPlanner {

    /**
     * Dutch weekday and month names come out lowercase, so dayLabel capitalises the first
     * character.
     */
    private val dateFormatter = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale("nl"))

    fun targetDay(
        now: ZonedDateTime,
        week: Map<String, List<Lesson>>,
    ): PackDay? {
        val today = now.toLocalDate()

        val todayLessons = LessonFilter.forDate(week, today).filter { it.isActive }
        // Lessons without a start time are ignored here; if no active lesson has a start, today is
        // never chosen.
        val todayFirstStart = todayLessons.mapNotNull { it.start }.minOrNull()
        // Today counts only while now is before the earliest active start. Example: first lesson
        // 08:30 and now 08:29 gives today; at 08:30 the search moves to later days.
        val todayStillRelevant = todayLessons.isNotEmpty() &&
            todayFirstStart != null &&
            now.toLocalTime().isBefore(todayFirstStart)

        if (todayStillRelevant) {
            return PackDay(today, "Vandaag", todayLessons.map { it.toPackLesson() })
        }

        // Zoek de eerstvolgende schooldag met actieve lessen,
        // binnen een horizon van twee weken.
        for (offset in 1..14) {
            // Only the next 14 days are checked, starting tomorrow, so today is never revisited
            // here.
            val date = today.plusDays(offset.toLong())
            // Dates that LessonFilter reports as weekend are skipped even if they hold active
            // lessons.
            if (LessonFilter.isWeekend(date)) continue
            val lessons = LessonFilter.forDate(week, date).filter { it.isActive }
            if (lessons.isNotEmpty()) {
                // Offset is at least 1 here, so the label is "Morgen" or a formatted date, never
                // "Vandaag".
                return PackDay(date, dayLabel(date, today), lessons.map { it.toPackLesson() })
            }
        }
        // No active lessons on any checked day gives null.
        return null
    }

    /** Unieke vakken op de dag, in rooster-volgorde. */
    fun subjectsFor(day: PackDay): List<PackLesson> =
        day.lessons
            .filter { it.subject.isNotBlank() }
            .distinctBy { PackSubjects.key(it.subject) }

    /** Voorgedefinieerde basislijst voor één vak. */
    fun presetItems(subject: String): List<String> {
        // The key comes from the label, so "wi" and "Wiskunde" both become "wiskunde" and hit the
        // same branch.
        val key = PackSubjects.key(subject)
        // Branches use substring tests and the first match wins; for example, "wiskundea"
        // (Wiskunde A) matches "wiskunde". Unmatched subjects get the generic list.
        return when {
            "wiskunde" in key || key.contains("reken") -> listOf("Boek", "Schrift", "Rekenmachine", "Geodriehoek")
            "nederlands" in key -> listOf("Boek", "Schrift", "Leesboek")
            "engels" in key || "duits" in key || "frans" in key || "spaans" in key -> listOf("Boek", "Schrift", "Woordenboek")
            "biologie" in key -> listOf("Boek", "Schrift", "Werkboek")
            "natuurkunde" in key || "scheikunde" in key -> listOf("Boek", "Schrift", "Binas", "Rekenmachine")
            "aardrijkskunde" in key -> listOf("Werkboek", "Atlas", "Schrift")
            "geschiedenis" in key || "maatschappij" in key -> listOf("Boek", "Schrift")
            "economie" in key -> listOf("Boek", "Schrift", "Rekenmachine")
            "informatica" in key || "techniek" in key -> listOf("Laptop", "Schrift")
            "gym" in key || "lichamelijke" in key || key == "lo" -> listOf("Sportkleding", "Schoenen")
            "muziek" in key -> listOf("Bladmuziek", "Schrift")
            "kunst" in key || "teken" in key || "beeldende" in key -> listOf("Schetsboek", "Potloden")
            "mentor" in key -> listOf("Laptop", "Agenda")
            "latijn" in key || "grieks" in key -> listOf("Boek", "Schrift", "Woordenboek")
            "artech" in key -> listOf("Laptop", "Schrift", "Werkboek")
            else -> listOf("Boek", "Schrift", "Laptop")
        }.distinct()
    }

    /**
     * Compares against today and tomorrow first; other dates use the Dutch weekday, day number and
     * month name.
     */
    fun dayLabel(date: LocalDate, today: LocalDate): String = when (date) {
        today -> "Vandaag"
        today.plusDays(1) -> "Morgen"
        else -> date.format(dateFormatter).replaceFirstChar { it.titlecase(Locale("nl")) }
    }

    /**
     * Labelling here means lessons on a chosen day never carry a blank subject, because a blank
     * name becomes "Les".
     */
    private fun Lesson.toPackLesson(): PackLesson =
        PackLesson(subject = PackSubjects.label(subject), start = start, room = room)
}
