package info.velvara.app.data.api

import info.velvara.app.data.api.dto.LessonDto
import info.velvara.app.data.api.dto.UserDto
import info.velvara.app.domain.LessonFilter
import info.velvara.app.domain.model.Lesson
import java.time.LocalDate
import java.util.Locale

// ---------- LessonDto → Lesson ----------

/** Parseert de eerste tien tekens als ISO `YYYY-MM-DD`; null bij een lege of ongeldige waarde. */
private fun parseDate(raw: String?): LocalDate? = raw?.takeIf { it.isNotBlank() }?.let {
    // Een parse-fout geeft null, geen fout naar de gebruiker.
    runCatching { LocalDate.parse(it.take(10)) }.getOrNull()
}

/**
 * Missing fields get neutral values: hour 0, empty text, and false for each flag.
 */
fun LessonDto.toDomain(): Lesson = Lesson(
    hour = hour ?: 0,
    subject = subject?.trim().orEmpty(),
    teacher = leraar?.trim().orEmpty(),
    room = lokaal?.trim().orEmpty(),
    start = LessonFilter.parseTime(startTijd),
    end = LessonFilter.parseTime(eindTijd),
    date = parseDate(this.date),
    cancelled = cancelled == true,
    changed = changed == true,
    moved = moved == true,
)

/** Mapt het `weeklySchedule`-woordenboek naar het domain-model. */
fun UserDto.toWeek(): Map<String, List<Lesson>> =
    weeklySchedule.mapValues { (_, lessons) -> lessons.map { it.toDomain() } }

/**
 * Zet de week om naar domain-vorm en vervangt de dag van [date] door de lessen uit
 * [UserDto.todayLessons], zolang die niet leeg zijn.
 */
fun UserDto.toWeekFor(date: LocalDate): Map<String, List<Lesson>> {
    val week = toWeek().toMutableMap()
    val current = todayLessons(date)
    // An empty result leaves the week's own entry for that day untouched.
    if (current.isNotEmpty()) {
        week[LessonFilter.dayKey(date)] = current
    }
    return week
}

/** Vandaagse lessen vóór de weekberekening; gebruikt `daily_lessons` als de datum strookt. */
fun UserDto.todayLessons(date: LocalDate = LocalDate.now()): List<Lesson> {
    val all = dailyLessons.map { it.toDomain() }
    // Alleen daily_lessons met deze datum (of zonder datum), gesorteerd op begintijd.
    val pinned = all.filter { it.date == null || it.date == date }
    if (pinned.isNotEmpty()) return pinned.sortedBy { it.start }
    // Fallback: direct uit het weekbeeld voor `date`.
    return LessonFilter.forDate(toWeek(), date)
}

// ---------- Avatar: alleen de bron-URL tonen ----------

/** Bron-avatar-pad uit het userobject, of null als er geen avatar is. */
fun UserDto.avatarPath(): String? = avatarUrl?.takeIf { it.isNotBlank() }

/**
 * Leidt een volledige URL af van een rauw avatar-pad: `https://`-URL's ongemoeid, `http://` wordt
 * `https://`, en pad-achtige waarden krijgen de eigen host op HTTPS als prefix.
 */
fun buildAvatarUrl(path: String?): String? {
    if (path.isNullOrBlank()) return null
    val trimmed = path.trim()
    // Forceer HTTPS; relatieve paden krijgen de eigen host.
    return when {
        trimmed.startsWith("http://") ->
            "https://" + trimmed.removePrefix("http://")
        trimmed.startsWith("https://") -> trimmed
        trimmed.startsWith("/") -> "https://app.example$trimmed"
        else -> "https://app.example/$trimmed"
    }
}

/** Menselijk label voor het `platform` van het userobject. */
fun platformLabel(platform: String?): String = when (platform?.lowercase(Locale("nl"))) {
    "zermelo" -> "Zermelo"
    "magister" -> "Magister"
    "somtoday" -> "Somtoday"
    else -> "Geen rooster"
}
