package info.velvara.app.domain

import info.velvara.app.domain.model.Lesson
import java.time.Instant
import java.time.LocalTime
import java.time.ZonedDateTime

/**
 * Pure logic that compares a freshly computed alarm plan against the alarm
 * that's currently scheduled, and decides what to do about it:
 *
 *  - **Cancelled**: there is no upcoming plan and no active lesson on the
 *    planned date.
 *  - **Updated**: the fresh plan differs from the scheduled one.
 *  - **Unchanged**: nothing needed.
 */
object AlarmPrecheck {

    fun decide(
        now: ZonedDateTime,
        plannedTrigger: Instant,
        plannedSubject: String?,
        plannedRoom: String?,
        plannedLessonStart: LocalTime?,
        next: AlarmPlan?,
        lessonsOnPlannedDate: List<Lesson>,
    ): AlarmPrecheckDecision {
        // The planned date is read in the planner's zone. For example, a trigger at 22:30 UTC in
        // summer falls on the following local date.
        val plannedDate = plannedTrigger.atZone(AlarmPlanner.zone).toLocalDate()

        // 1. No upcoming active lesson at all.
        if (next == null) {
            // Keep the alarm if the planned date still has an active lesson;
            // otherwise cancel it.
            val hadLessonToday = lessonsOnPlannedDate.any { it.isActive }
            // The alarm is kept even if its trigger has already passed, as long as the planned
            // date still has an active lesson.
            return if (hadLessonToday) {
                AlarmPrecheckDecision.Unchanged
            } else {
                AlarmPrecheckDecision.Cancelled
            }
        }

        // 2. The next active lesson is on a later date than what we had
        // planned.
        if (next.date.isAfter(plannedDate)) {
            // An alarm on an earlier date that still has an active lesson takes priority over the
            // later plan.
            return if (lessonsOnPlannedDate.any { it.isActive }) {
                // The planned date still has an active lesson: keep the
                // existing alarm as-is.
                AlarmPrecheckDecision.Unchanged
            } else {
                AlarmPrecheckDecision.Updated(next)
            }
        }

        // 3. The earliest active lesson is on an earlier date than we planned.
        if (next.date.isBefore(plannedDate)) {
            return AlarmPrecheckDecision.Updated(next)
        }

        // 4. Same date, but the fresh trigger is not in the future: leave the
        // existing alarm alone.
        if (next.triggerAt.isAfter(now.toInstant()).not()) {
            // This avoids replacing the alarm with a trigger that is already due.
            return AlarmPrecheckDecision.Unchanged
        }

        // 5. Same date — has anything changed?
        if (next.triggerAt != plannedTrigger) {
            return AlarmPrecheckDecision.Updated(next)
        }
        // Null equals null here, so two blank-filtered values count as the same.
        val samePayload =
            next.subject == plannedSubject &&
                next.room == plannedRoom &&
                next.lessonStart == plannedLessonStart
        return if (samePayload) {
            AlarmPrecheckDecision.Unchanged
        } else {
            // Same trigger, but subject, room or lesson start changed.
            AlarmPrecheckDecision.Updated(next)
        }
    }
}
