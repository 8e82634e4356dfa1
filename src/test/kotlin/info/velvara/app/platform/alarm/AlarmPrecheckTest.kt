/*
 * Runs the real precheck through the container against a MockWebServer. An alarm is set three
 * minutes ahead for a Wiskunde lesson 30 minutes after it; each precheck is then given a fresh
 * profile. The test reads the notice the precheck posts, the alarm left in the shadow AlarmManager
 * and the order of requests: roster state, refresh, then profile. It also checks that no request
 * is made outside the check window.
 */
package info.velvara.app.platform.alarm

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import info.velvara.app.container
import info.velvara.app.data.api.dto.UserDto
import info.velvara.app.domain.AlarmPlanner
import info.velvara.app.json
import info.velvara.app.signInCookie
import info.velvara.app.startTestServer
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** The roster check a minute before the alarm keeps, cancels or moves it. */
@RunWith(RobolectricTestRunner::class)
class AlarmPrecheckTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val notifications = app.getSystemService(NotificationManager::class.java)
    /**
     * Roster state and refresh always answer; /api/auth/me is set by each precheck call.
     */
    private val routes = mutableMapOf(
        "/api/roster/state" to json("""{"roster_platform":"zermelo","zermelo_linked":true}"""),
        "/api/roster/refresh" to json("{}"),
    )
    private lateinit var server: MockWebServer
    /**
     * Three minutes ahead on a whole minute: at 10:07:42 this gives 10:10:00.
     */
    private val planned = Instant.now().truncatedTo(ChronoUnit.MINUTES).plusSeconds(180)
    private val day: LocalDate = planned.atZone(AlarmPlanner.zone).toLocalDate()
    /**
     * The lesson starts at the alarm time plus the 30-minute lead set in setUp, so planning from
     * an unchanged roster lands on the same instant.
     */
    private val firstLesson: LocalTime = planned.atZone(AlarmPlanner.zone).toLocalTime().plusMinutes(30)

    @Before fun setUp() = runBlocking {
        server = startTestServer(routes)
        container.signInCookie(server)
        container.settings.setAlarmEnabled(true)
        container.settings.setAlarmLead(30)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        container.alarmScheduler.scheduleAt(planned, "vandaag", "Wiskunde", "A12", "$firstLesson", 5)
        // Makes the runBlocking result Unit, since JUnit 4 requires a @Before method to return
        // void.
        Unit
    }

    @After fun tearDown() = server.shutdown()

    /** Runs the check with [user] as the fresh profile (null: the server fails); returns the notice title. */
    private fun precheck(user: UserDto?, at: Instant = planned): String? {
        // A null user becomes a 500, standing for a failed refresh.
        routes["/api/auth/me"] = user?.let { json(Json.encodeToString(UserDto.serializer(), it)) } ?: MockResponse().setResponseCode(500)
        runBlocking { container.alarmCoordinator.precheck(at, firstLesson, "Wiskunde", "A12") }
        // Null when no notice with that id was posted.
        return shadowOf(notifications).getNotification(9002)?.extras?.getString(Notification.EXTRA_TITLE)
    }

    private fun alarmClock() = alarms().singleOrNull { it.alarmClockInfo != null }?.triggerAtTime

    @Test
    fun unchangedRosterKeepsTheAlarm() {
        assertNull(precheck(userWith(lesson(day, firstLesson))))
        assertEquals(planned.toEpochMilli(), alarmClock())
        // Drains every recorded request in arrival order.
        val paths = List(server.requestCount) { server.takeRequest().path }
        assertEquals(listOf("/api/roster/state", "/api/roster/refresh", "/api/auth/me"), paths)
    }

    @Test
    fun cancelledFirstLessonWithNothingAfterCancelsTheAlarm() {
        assertEquals("Wekker uitgezet", precheck(userWith(lesson(day, firstLesson, cancelled = true))))
        assertNull(alarmClock())
    }

    @Test
    fun rosterChangeMovesTheAlarmToTheNextLesson() {
        val next = nextSchoolDay()
        // The next school day's 09:00 lesson minus the 30-minute lead gives the 08:30 expected
        // below.
        val moved = userWith(lesson(day, firstLesson, cancelled = true), lesson(next, LocalTime.of(9, 0)))
        assertEquals("Wekker aangepast", precheck(moved))
        assertEquals(next.atTime(8, 30).atZone(AlarmPlanner.zone).toInstant().toEpochMilli(), alarmClock())
    }

    @Test
    fun failedRefreshOrACheckOutsideItsWindowLeavesTheAlarm() {
        assertNull(precheck(null))
        assertEquals(planned.toEpochMilli(), alarmClock())
        val asked = server.requestCount
        // Ten minutes after the planned time, the check asks the server nothing and keeps the
        // alarm.
        assertNull(precheck(userWith(), at = planned.plusSeconds(600)))
        assertEquals(asked, server.requestCount)
        assertTrue(alarmClock() != null)
    }
}
