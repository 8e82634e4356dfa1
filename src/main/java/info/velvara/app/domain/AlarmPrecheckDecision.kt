package info.velvara.app.domain

/**
 * There are exactly three outcomes, so an exhaustive when needs no else branch.
 */
sealed interface AlarmPrecheckDecision {
    /** The planned lesson won't happen. Cancel the alarm. */
    data object Cancelled : AlarmPrecheckDecision

    /** Nothing to change. The existing alarm is still current. */
    data object Unchanged : AlarmPrecheckDecision

    /** Reschedule with [plan]. */
    data class Updated(val plan: AlarmPlan) : AlarmPrecheckDecision
}
