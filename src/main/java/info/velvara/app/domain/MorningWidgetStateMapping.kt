/*
 * Maps a stored morning snapshot to a widget state, with Neutral when data is missing, has no
 * fetch time, is older than a day or is unlinked, and prefers a friend match over a departure
 * time.
 */
package info.velvara.app.domain

import info.velvara.app.data.local.MorningSnapshot

/** Maximale leeftijd van een ochtend-snapshot: één dag. */
const val MORNING_WIDGET_MAX_AGE_MILLIS = 24L * 60L * 60L * 1000L

fun morningWidgetState(
    snapshot: MorningSnapshot?,
    nowMillis: Long = System.currentTimeMillis(),
): MorningWidgetState {
    val status = snapshot?.status ?: return MorningWidgetState.Neutral
    // Zonder ophaaltijd of met een te oude snapshot: neutraal tonen.
    if (snapshot.fetchedAt <= 0L) return MorningWidgetState.Neutral
    // A snapshot exactly 24 hours old still passes, and one millisecond more gives Neutral.
    if (nowMillis - snapshot.fetchedAt > MORNING_WIDGET_MAX_AGE_MILLIS) return MorningWidgetState.Neutral
    if (!status.linked) return MorningWidgetState.Neutral
    val morning = status.morning ?: return MorningWidgetState.Neutral
    val start = morning.start.cleanTime() ?: return MorningWidgetState.Neutral
    val names = morning.friendsSameStart.map(String::trim).filter(String::isNotEmpty)
    if (names.isNotEmpty()) return MorningWidgetState.Match(names, start, morning.day)
    val departure = morning.departure.cleanTime()
        ?: return MorningWidgetState.NoTravelTime(start, morning.day)
    return MorningWidgetState.Lesson(start, departure, morning.day)
}

/**
 * Treats the placeholder ??:?? like a blank time, so it yields null.
 */
private fun String?.cleanTime(): String? = this?.trim()?.takeIf { it.isNotEmpty() && it != "??:??" }
