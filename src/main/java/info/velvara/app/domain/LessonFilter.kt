package info.velvara.app.domain

import info.velvara.app.domain.model.Lesson
import java.text.Normalizer
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Selecteert, filtert en sorteert lessen uit het weekrooster per dag, en
 * parseert/formatteert lestijden.
 */
object LessonFilter {

    /** `DayOfWeek.getValue()` (1=maandag) → Nederlandse dagnaam. */
    private val dutchDays =
        listOf("Maandag", "Dinsdag", "Woensdag", "Donderdag", "Vrijdag", "Zaterdag", "Zondag")

    private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm")

    /**
     * The value runs 1..7, so the index stays within 0..6.
     */
    fun dayName(date: LocalDate): String = dutchDays[date.dayOfWeek.value - 1]

    fun dayKey(date: LocalDate): String = dayName(date)

    /** Genormaliseerde vorm (NFC, kleine letters, eerste letter als hoofdletter) van een dagsleutel. */
    fun normalizeDayKey(raw: String): String {
        val composed = Normalizer.normalize(raw.trim(), Normalizer.Form.NFC)
        val lower = composed.lowercase(Locale("nl"))
        if (lower.isEmpty()) return lower
        return lower[0].titlecase(Locale("nl")) + lower.substring(1)
    }

    /**
     * Keys match after normalizing, so " maandag" matches "Maandag". If several keys normalize
     * alike, the first entry wins.
     */
    fun forDate(week: Map<String, List<Lesson>>, date: LocalDate): List<Lesson> =
        week.entries
            .firstOrNull { normalizeDayKey(it.key) == dayKey(date) }
            ?.value
            .orEmpty()
            // Lessen met een vaste datum alleen op die datum meenemen.
            .filter { it.date == null || it.date == date }
            .sortedWith(
                compareBy<Lesson> { it.start ?: LocalTime.MAX }
                    .thenBy { it.hour },
            )

    fun isWeekend(date: LocalDate): Boolean =
        date.dayOfWeek == DayOfWeek.SATURDAY || date.dayOfWeek == DayOfWeek.SUNDAY

    /**
     * Parseert een tijd als `"8:05"` of `"08:05"` (eventueel gevolgd door andere
     * tekst). `null` bij lege of ongeldige invoer.
     */
    fun parseTime(raw: String?): LocalTime? {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isBlank()) return null
        // "8:05" is padded to "08:05". take(5) then cuts trailing text, so "08:05-08:55" parses as
        // 08:05.
        val canonical = if (trimmed.length >= 4 && trimmed[1] == ':') "0$trimmed" else trimmed
        val clean = canonical.take(5)
        // Unparseable input such as "8:5" or "25:00" yields null instead of throwing.
        return runCatching { LocalTime.parse(clean, timeFormatter) }.getOrNull()
    }

    fun formatTime(time: LocalTime): String = time.format(timeFormatter)

    /** `true` zodra het weekrooster een les met begintijd bevat. */
    fun hasAnyLessons(week: Map<String, List<Lesson>>): Boolean =
        week.values.any { day -> day.any { it.start != null } }

    /**
     * Eerstvolgende schooldag vanaf [from], tot [maxDays] vooruit
     * (bv. `Vrijdag -> Maandag`). `null` als niets binnen het bereik ligt.
     */
    fun nextSchoolDay(
        from: LocalDate,
        week: Map<String, List<Lesson>>,
        maxDays: Int = 14,
    ): LocalDate? {
        if (maxDays < 0) return null
        var date = from
        // Runs maxDays + 1 times, so from itself is checked too. With maxDays = 0, only from is
        // checked.
        repeat(maxDays + 1) {
            if (!isWeekend(date) && forDate(week, date).any { it.isActive }) return date
            date = date.plusDays(1)
        }
        return null
    }
}
