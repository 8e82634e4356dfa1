package info.velvara.app.platform.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import info.velvara.app.container
import info.velvara.app.data.local.MorningSnapshot
import info.velvara.app.domain.MorningWidgetState
import info.velvara.app.domain.morningWidgetState
import info.velvara.app.json
import info.velvara.app.signInCookie
import info.velvara.app.startTestServer
import info.velvara.app.waitUntil
import java.time.Duration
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The worker refreshes the morning snapshot, and what the widget then shows. */
@RunWith(RobolectricTestRunner::class)
class MorningWidgetWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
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

    /** Places widget [id] on the home screen as a launcher does: bound to the receiver, enabled with the first, updated. */
    private fun place(id: Int) {
        val provider = ComponentName(app, MorningWidgetReceiver::class.java)
        val manager = AppWidgetManager.getInstance(app)
        val first = manager.getAppWidgetIds(provider).isEmpty()
        if (manager.installedProviders.isEmpty()) shadowOf(manager).addInstalledProvider(AppWidgetProviderInfo().apply { this.provider = provider })
        shadowOf(manager).bindAppWidgetId(id, provider)
        if (first) app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider))
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
    }

    /** Waits until the widget with [id] draws [text]; the main looper's clock moves on, as Glance's frames need. */
    private fun awaitDrawn(id: Int, text: String) {
        fun texts(v: View?): List<String> = when (v) {
            is TextView -> listOf(v.text.toString())
            is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        waitUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            text in texts(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id))
        }
    }

    @Test
    fun placedWidgetDrawsTheMorningAndQueuesItsRefresh() {
        // Android starts the providers the manifest declares with the app; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "info.velvara.app.androidx-startup")
        place(7)
        awaitDrawn(7, "Open Velvara om je ochtend te verversen")
        // WorkManager, started by the app, holds the refresh now and every 15 minutes.
        val work = WorkManager.getInstance(app)
        assertEquals(1, work.getWorkInfosForUniqueWork("velvara-morning-widget-now").get().size)
        assertEquals(1, work.getWorkInfosForUniqueWork("velvara-morning-widget-periodic").get().size)
        // Once a refresh has fetched a roster and a cycling time, a widget shows when to leave.
        container.signInCookie(server)
        routes["/api/samen-fietsen/status"] = json("""{"linked":true,"morning":{"start":"08:30","departure":"08:05"}}""")
        work()
        place(8)
        awaitDrawn(8, "Eerste les 08:30 · jij vertrekt om 08:05")
        // A second refresh while that drawing's session is still open: the widget shows its new time.
        routes["/api/samen-fietsen/status"] = json("""{"linked":true,"morning":{"start":"08:30","departure":"08:10"}}""")
        work()
        awaitDrawn(8, "Eerste les 08:30 · jij vertrekt om 08:10")
        // The widget's Glance sessions run as work; ending them keeps them out of later tests.
        work.cancelAllWork().result.get()
    }

    @Test
    fun signedOutWorkerClearsTheSnapshotWithoutAsking() {
        container.cache.saveMorning(MorningSnapshot(1L, null))
        assertEquals(Result.success(), work())
        assertEquals(MorningSnapshot(), container.cache.loadMorning())
        assertEquals(0, server.requestCount)
    }
}
