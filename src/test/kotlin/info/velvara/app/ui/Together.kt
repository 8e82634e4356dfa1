package info.velvara.app.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import info.velvara.app.container
import info.velvara.app.data.api.dto.CrewSummaryDto
import info.velvara.app.data.api.dto.UserDto
import info.velvara.app.data.repo.SocketEvent
import info.velvara.app.data.repo.SocketManager
import info.velvara.app.json
import info.velvara.app.startTestServer
import androidx.core.app.ActivityOptionsCompat
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/*
 * Compose rules whose coroutines resume on the main thread, as the app's do. The rules' default
 * resumes them on the thread that finished their work, where their state writes race the composition.
 */
@OptIn(ExperimentalTestApi::class)
fun composeRule() = createComposeRule(Dispatchers.Main.immediate)

@OptIn(ExperimentalTestApi::class)
fun emptyComposeRule() = createEmptyComposeRule(Dispatchers.Main.immediate)

@OptIn(ExperimentalTestApi::class)
inline fun <reified A : ComponentActivity> androidComposeRule() = createAndroidComposeRule(A::class.java, Dispatchers.Main.immediate)

// Pim owns crew C1 "Bikers" (with Sam) and is in C2 "Koor"; the server answers as for that account.
private const val CREWS = """[{"crewId":"C1","displayName":"Bikers","isOwner":true,"memberCount":2},{"crewId":"C2","displayName":"Koor","memberCount":5}]"""

/** Routes of a signed-in pupil in crew C1; tests add or replace entries before or during a run. */
fun crewRoutes(): MutableMap<String, MockResponse> = mutableMapOf(
    "GET /api/auth/me" to json("""{"email":"pim@school.nl","naam":"Pim","joinedCrew":"C1","school_verified":true,"crews":$CREWS}"""),
    "GET /api/crew/mine" to json("""{"crews":$CREWS,"joinedCrew":"C1"}"""),
    "GET /api/crew/members" to json("""{"members":[{"email":"pim@school.nl","naam":"Pim","isCrewOwner":true},{"email":"sam@school.nl","naam":"Sam"}]}"""),
    "GET /api/crew/live-status" to json("""{"members":[{"email":"sam@school.nl","naam":"Sam","status":"PAUZE"}]}"""),
    "GET /api/prikbord" to json("""{"posts":[{"id":"p1","naam":"Sam","email":"sam@school.nl","text":"Wie fietst mee?"},{"id":"p2","naam":"Pim","email":"pim@school.nl","text":"Ik!"}]}"""),
    "GET /api/samen-fietsen/status" to json("""{"linked":false}"""),
    "GET /api/dm/contacts" to json("""{"contacts":[{"email":"sam@school.nl","naam":"Sam","lastMessage":"Tot zo"}]}"""),
    "GET /api/schedule/status" to json("""{"chatLocked":false}"""),
)

/** Starts the server with [routes] and signs Pim in on this device (cached profile, no socket cookie). */
fun signedIn(routes: MutableMap<String, MockResponse> = crewRoutes(), joinedCrew: String? = "C1"): MockWebServer {
    val server = startTestServer(routes)
    container.auth.updateCached(
        UserDto(email = "pim@school.nl", naam = "Pim", joinedCrew = joinedCrew, schoolVerified = true,
            crews = listOf(CrewSummaryDto("C1", "Bikers", true, 2), CrewSummaryDto("C2", "Koor", false, 5))),
    )
    return server
}

/** The next request to "METHOD /path" (query ignored), skipping the others. */
fun MockWebServer.awaitRequest(call: String): RecordedRequest {
    while (true) {
        val r = takeRequest(5, TimeUnit.SECONDS) ?: error("no request $call")
        if ("${r.method} ${r.path.orEmpty().substringBefore('?')}" == call) return r
    }
}

/** "METHOD /path" of every request received so far. */
fun MockWebServer.requests(): List<String> =
    generateSequence { takeRequest(200, TimeUnit.MILLISECONDS) }.map { "${it.method} ${it.path.orEmpty().substringBefore('?')}" }.toList()

/** Hands [event] to every collector of the app's socket events, as the socket would. */
@Suppress("UNCHECKED_CAST")
fun socketEvent(event: SocketEvent) {
    val field = SocketManager::class.java.getDeclaredField("_events").apply { isAccessible = true }
    (field.get(container.socket) as MutableSharedFlow<SocketEvent>).tryEmit(event)
}

/** Waits until [text] shows, scrolling the screen's lazy list to it when the list holds it further down. */
fun ComposeContentTestRule.await(text: String) = waitUntil(5_000) {
    runCatching { onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = true)) }
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}

/** Waits until no spinner turns: a screen drops a refresh asked for while its load still runs. */
fun ComposeContentTestRule.awaitLoaded() = waitUntil(5_000) {
    onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
}

fun ComposeContentTestRule.click(text: String) = onNodeWithText(text).performClick()

/** Stand-ins for routes a screen opens: each shows "Geopend: " and the route with its argument filled in. */
fun NavGraphBuilder.standIns(vararg routes: String) = routes.forEach { r ->
    val arg = r.substringAfter('{', "").substringBefore('}')
    composable(r) { e -> Text("Geopend: ${r.substringBefore('{')}${e.arguments?.getString(arg).orEmpty()}") }
}

/** Shows [content] with pickers that answer every launch at once with what [picked] gives at that moment. */
@Composable
fun AnsweringPickers(picked: () -> Any?, content: @Composable () -> Unit) {
    val owner = remember {
        object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, picked())
                }
            }
        }
    }
    CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner, content = content)
}
