package info.velvara.app.platform.widget

import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import info.velvara.app.container
import info.velvara.app.data.local.MorningSnapshot
import info.velvara.app.domain.MorningWidgetState
import info.velvara.app.domain.morningWidgetState
import info.velvara.app.json
import info.velvara.app.signInCookie
import info.velvara.app.startTestServer
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J77 (the worker refreshes the morning snapshot) and J76 (what the widget then shows). */
@RunWith(RobolectricTestRunner::class)
class MorningWidgetWorkerTest {
    private val routes = mutableMapOf<String, MockResponse>()
    private lateinit var server: MockWebServer

    @Before fun setUp() { server = startTestServer(routes) }
    @After fun tearDown() = server.shutdown()

    /** Runs the worker once, as WorkManager would. */
    private fun work(): Result {
        val params = WorkerParameters::class.java.constructors.single().newInstance(
            UUID.randomUUID(), Data.EMPTY, emptyList<String>(), WorkerParameters.RuntimeExtras(), 0, 0,
            Executor(Runnable::run), Dispatchers.Default, null, null, null, null,
        ) as WorkerParameters
        return runBlocking { MorningWidgetWorker(ApplicationProvider.getApplicationContext(), params).doWork() }
    }

    private fun widget() = morningWidgetState(container.cache.loadMorning())

    @Test
    fun signedInWorkerSavesTheMorningTheWidgetShows() {
        container.signInCookie(server)
        routes["/api/samen-fietsen/status"] = json(
            """{"linked":true,"morning":{"day":"morgen","start":"08:30","departure":"08:05","friendsSameStart":["Ann","Bo"]}}""",
        )
        assertEquals(Result.success(), work())
        assertEquals(MorningWidgetState.Match(listOf("Ann", "Bo"), "08:30", "morgen"), widget())

        routes["/api/samen-fietsen/status"] = json("""{"linked":true,"morning":{"start":"08:30","departure":"08:05"}}""")
        work()
        assertEquals(MorningWidgetState.Lesson("08:30", "08:05", null), widget())
    }

    @Test
    fun failuresKeepTheSnapshotAndRetryOnlyWhenTryingAgainCanHelpWhile401ClearsIt() {
        container.signInCookie(server)
        routes["/api/samen-fietsen/status"] = json("""{"linked":true,"morning":{"start":"08:30"}}""")
        work()
        for ((code, expected) in listOf(500 to Result.retry(), 429 to Result.retry(), 404 to Result.success())) {
            routes["/api/samen-fietsen/status"] = MockResponse().setResponseCode(code)
            assertEquals("HTTP $code", expected, work())
        }
        assertEquals(MorningWidgetState.NoTravelTime("08:30", null), widget())
        routes["/api/samen-fietsen/status"] = MockResponse().setResponseCode(401)
        assertEquals(Result.success(), work())
        assertNull(container.cache.loadMorning()?.status)
        assertEquals(MorningWidgetState.Neutral, widget())
    }

    @Test
    fun signedOutWorkerClearsTheSnapshotWithoutAsking() {
        container.cache.saveMorning(MorningSnapshot(1L, null))
        assertEquals(Result.success(), work())
        assertEquals(MorningSnapshot(), container.cache.loadMorning())
        assertEquals(0, server.requestCount)
    }
}
