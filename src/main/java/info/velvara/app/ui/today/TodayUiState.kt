/*
 * Holds one immutable snapshot of the day's loaded data: loading and refresh flags, fetched
 * responses, preferences, the alarm plan and the reference date. The derived properties read only
 * these fields and are recomputed on every access, so a new copy is needed to change any result.
 */
package info.velvara.app.ui.today

import info.velvara.app.data.api.dto.ActivityStatusResponse
import info.velvara.app.data.api.dto.BikeStatusResponse
import info.velvara.app.data.api.dto.FeitOfFabelTodayResponse
import info.velvara.app.data.api.dto.HomeworkResponse
import info.velvara.app.data.api.dto.LiveMemberDto
import info.velvara.app.data.api.dto.PublicStatementResponse
import info.velvara.app.data.api.dto.RosterStateDto
import info.velvara.app.data.api.dto.UserDto
import info.velvara.app.domain.AlarmPlan
import info.velvara.app.domain.AlarmPlanner
import info.velvara.app.domain.DayStatusResult
import info.velvara.app.domain.model.Lesson
import info.velvara.app.domain.model.UserPreferences
import java.time.LocalDate

data class TodayUiState(
    val loading: Boolean = true,
    /** True terwijl er ververst wordt. */
    val refreshing: Boolean = false,
    /** True als de gegevens uit de cache komen. */
    val fromCache: Boolean = false,
    val error: String? = null,
    val user: UserDto? = null,
    val roster: RosterStateDto? = null,
    val status: DayStatusResult? = null,
    val lessons: List<Lesson> = emptyList(),
    val liveMembers: List<LiveMemberDto> = emptyList(),
    val bike: BikeStatusResponse? = null,
    val fof: FeitOfFabelTodayResponse? = null,
    val publicStatement: PublicStatementResponse? = null,
    val prefs: UserPreferences = UserPreferences(),
    val alarmPlan: AlarmPlan? = null,
    val nextLesson: Lesson? = null,
    /** Aanwezigheidsstatus; null als niet beschikbaar. */
    val activityStatus: ActivityStatusResponse? = null,
    /** Huiswerkoverzicht ([HomeworkResponse]); null als niet beschikbaar. */
    val homework: HomeworkResponse? = null,
    val today: LocalDate = LocalDate.now(AlarmPlanner.zone),
) {
    /**
     * Keeps members whose status exactly equals one of three strings, case-sensitive.
     */
    val freeCrew: List<LiveMemberDto>
        get() = liveMembers.filter {
            it.status in setOf("VELVARA", "PAUZE", "VRIJ")
        }

    /**
     * Null roster or user counts as false; a weeklySchedule whose lists are all empty also gives
     * false.
     */
    val hasSchedule: Boolean
        get() = roster?.linked == true || user?.hasFixedSchedule == true ||
            user?.weeklySchedule?.values?.any { it.isNotEmpty() } == true

    /**
     * Null and blank joinedCrew both yield null.
     */
    val crewId: String?
        get() = user?.joinedCrew?.takeIf { it.isNotBlank() }

    /** Aantal huiswerkitems met huiswerk voor vandaag. */
    val todayHomeworkCount: Int
        get() {
            // LocalDate.toString gives ISO year-month-day, so an item matches only if its date
            // string uses that exact form; today defaults to the date in AlarmPlanner.zone.
            val todayKey = today.toString()
            return homework?.items.orEmpty().count { it.date == todayKey && it.hasHomework }
        }

    /** Aantal huiswerkitems met huiswerk voor morgen. */
    val nextHomeworkCount: Int
        get() {
            // plusDays rolls over month and year ends; null homework or items count as zero.
            val tomorrowKey = today.plusDays(1).toString()
            return homework?.items.orEmpty().count { it.date == tomorrowKey && it.hasHomework }
        }
}
