package info.velvara.app.domain

import info.velvara.app.domain.model.Lesson
import java.time.LocalTime

/** A lesson from "HH:mm" times; Monday 2025-01-06 starts the test week. */
internal fun les(hour: Int, subject: String, from: String, to: String, room: String = "", cancelled: Boolean = false) =
    Lesson(hour, subject, room = room, start = LocalTime.parse(from), end = LocalTime.parse(to), cancelled = cancelled)

internal fun weekOf(day: List<Lesson>) =
    listOf("Maandag", "Dinsdag", "Woensdag", "Donderdag", "Vrijdag").associateWith { day }
