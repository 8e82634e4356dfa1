/*
 * The widget shows a lesson start with its departure time, friends with the same start, a start
 * without a travel time, or nothing.
 */
package info.velvara.app.domain

/** Wat de ochtend-widget op het startscherm toont. */
sealed interface MorningWidgetState {
    data class Lesson(val start: String, val departure: String, val day: String?) : MorningWidgetState

    data class Match(val names: List<String>, val start: String, val day: String?) : MorningWidgetState

    data class NoTravelTime(val start: String, val day: String?) : MorningWidgetState

    data object Neutral : MorningWidgetState
}
