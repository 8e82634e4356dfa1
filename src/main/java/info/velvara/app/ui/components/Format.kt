package info.velvara.app.ui.components

import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Small Dutch formatting helpers shared across screens. All times are
 * Europe/Amsterdam.
 */
private val dutch = Locale("nl")
/**
 * All parsing and the "vandaag" check use this zone, whatever the device zone is.
 */
private val zone = ZoneId.of("Europe/Amsterdam")

/**
 * Dutch names come out lowercase; only dutchLong's leading letter is capitalised.
 */
private val longDate = DateTimeFormatter.ofPattern("EEEE d MMMM", dutch)
private val shortDate = DateTimeFormatter.ofPattern("d MMM", dutch)
private val timeFormat = DateTimeFormatter.ofPattern("HH:mm", dutch)

/**
 * "Vrijdag 31 juli" — lowercase day and month per Dutch typography,
 * capitalised only at the start of the string.
 */
fun LocalDate.dutchLong(): String =
    format(longDate).replaceFirstChar { it.titlecase(dutch) }

/** "31 jul" */
fun LocalDate.dutchShort(): String =
    format(shortDate).replaceFirstChar { it.titlecase(dutch) }

/** "09:45" — the precise clock, 24h. */
fun LocalTime.clock(): String = format(timeFormat)

/**
 * ISO-tijdstempel → "10:00", in Europe/Amsterdam-tijdzone zoals de rest
 * van de app. Probeert eerst een instant+offset (`2025-07-31T10:00:00+02:00`),
 * dan een datum-tijd met zone, dan een zone-loze `LocalDateTime`.
 * Null bij blank/onparseerbaar.
 */
fun formatIsoTime(raw: String?): String? =
    parseIso(raw)?.toLocalTime()?.format(timeFormat)

/**
 * ISO-datum+tijd → "2 aug 14:30" / "vandaag 14:30", in dezelfde
 * Europe/Amsterdam-zone. Null bij blank/onparseerbaar.
 */
fun formatIsoDateTime(raw: String?): String? {
    val dt = parseIso(raw) ?: return null
    val datePart = if (dt.toLocalDate() == LocalDate.now(zone)) "vandaag"
    else dt.toLocalDate().dutchShort()
    return "$datePart ${dt.toLocalTime().format(timeFormat)}"
}

private fun parseIso(raw: String?): ZonedDateTime? {
    if (raw.isNullOrBlank()) return null
    // Order matters. OffsetDateTime rejects a bracketed zone id, which ZonedDateTime accepts. A
    // zoneless value is taken as Amsterdam wall time, not converted.
    val parsed = runCatching { OffsetDateTime.parse(raw).atZoneSameInstant(zone) }
        .recoverCatching { ZonedDateTime.parse(raw).withZoneSameInstant(zone) }
        .recoverCatching { LocalDateTime.parse(raw).atZone(zone) }
    return parsed.getOrNull()
}

/**
 * Parses machine dates (`YYYY-MM-DD`, only the first ten characters are
 * read) and renders them as "2 aug". Returns `null` on anything blank or
 * unparsable.
 */
fun formatIsoDate(raw: String?): String? {
    if (raw.isNullOrBlank()) return null
    // Any time part is dropped, so a full timestamp still parses by its YYYY-MM-DD prefix.
    return runCatching { LocalDate.parse(raw.take(10)) }.getOrNull()?.dutchShort()
}

/** Minutes from [now] until [until]; null when there is no end time. */
fun minutesUntil(until: LocalTime?, now: LocalTime = LocalTime.now(zone)): Long? {
    if (until == null) return null
    // There is no wrap past midnight: from 23:50 until 00:10 gives -1420, not 20.
    return Duration.between(now, until).toMinutes()
}

/**
 * "nu" / "35 min" / "1 uur" / "1 uur 20 min"; empty for null.
 */
fun minutesText(minutes: Long?): String = when {
    minutes == null -> ""
    // Also covers negative values from end times already past.
    minutes <= 0 -> "nu"
    minutes < 60 -> "$minutes min"
    else -> {
        // For 80 minutes this gives "1 uur 20 min"; for 120, "2 uur".
        val h = minutes / 60
        val m = minutes % 60
        if (m == 0L) "$h uur" else "$h uur $m min"
    }
}

/** Greeting: "Hoi" on weekdays, "Fijn weekend" otherwise. */
fun greeting(date: LocalDate = LocalDate.now(zone)): String =
    when (date.dayOfWeek.value) {
        // ISO numbering: 1 is Monday and 5 is Friday, so 6 and 7 are the weekend.
        1, 2, 3, 4, 5 -> "Hoi"
        else -> "Fijn weekend"
    }

/** First-letter avatar from a display name. */
fun initialOf(name: String?): String =
    name?.trim()?.firstOrNull()?.uppercaseChar()?.toString() ?: "?"
