/*
 * Drives the crew chat and direct-message screens under Robolectric against a MockWebServer,
 * feeding socket traffic in with socketEvent instead of a live connection. start builds a NavHost
 * that holds only the chat or the DM destination, so the route's own argument handling is
 * exercised, and AnsweringPickers answers the attachment picker with a temp file. The last two
 * tests go below the UI. One drives ChatViewModel directly by overwriting its _state between
 * steps. The other registers SocketManager's private handlers on an unconnected socket to see how
 * a bare rejection is turned into an event.
 */
package info.velvara.app.ui.chat

import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import info.velvara.app.container
import info.velvara.app.data.api.dto.ChatMessageDto
import info.velvara.app.data.repo.SocketEvent
import info.velvara.app.data.repo.SocketState
import info.velvara.app.json
import info.velvara.app.ui.AnsweringPickers
import info.velvara.app.ui.await
import info.velvara.app.ui.awaitRequest
import info.velvara.app.ui.composeRule
import info.velvara.app.ui.crewRoutes
import info.velvara.app.ui.navigation.ChatCrewDestination
import info.velvara.app.ui.navigation.ChatDmDestination
import info.velvara.app.ui.signedIn
import info.velvara.app.ui.socketEvent
import info.velvara.app.ui.theme.VelvaraTheme
import info.velvara.app.waitUntil
import java.io.File
import io.socket.client.IO
import io.socket.client.Socket
import info.velvara.app.data.repo.SocketManager
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Crew chat and direct messages; socket traffic arrives through the socket's event flow. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class ChatScreenTest {
    @get:Rule val rule = composeRule()
    /**
     * The upload route answers with attachment 7 named rooster.txt, which is the text the
     * attachment test waits for once the upload has returned.
     */
    private val routes = crewRoutes().apply {
        this["POST /api/chat/upload"] = json("""{"attachment":{"id":7,"name":"rooster.txt"}}""")
    }
    private lateinit var server: MockWebServer
    /**
     * The picker hands back this file's Uri, and the upload test later looks for its contents,
     * "maandag", in the multipart body.
     */
    private val photo = File.createTempFile("rooster", ".txt").apply { writeText("maandag") }

    @After fun stop() = server.shutdown()

    /**
     * The id is the text's hashCode, so messages with equal texts share an id. The display name is
     * the address's local part with its first letter capitalised, so a local part "x.y" becomes
     * "X.y", which is how the DM test finds its title.
     */
    private fun msg(from: String, text: String, with: String? = null) =
        ChatMessageDto(id = text.hashCode().toLong(), email = from, name = from.substringBefore('@').replaceFirstChar { it.uppercase() }, text = text, timestamp = "2026-12-16T09:00:00Z", withUser = with)

    /** Opens the crew chat of C1, or the DM with [peer], the way the app's routes do. */
    private fun start(peer: String? = null) {
        server = signedIn(routes)
        rule.setContent {
            AnsweringPickers({ Uri.fromFile(photo) }) {
                VelvaraTheme {
                    val nav = rememberNavController()
                    // The start destination is the route pattern itself, with no concrete path
                    // navigated to, so the navArgument default is what supplies C1 or the peer
                    // address.
                    NavHost(nav, if (peer == null) "chat/{crewId}" else "dm/{email}") {
                        if (peer == null) {
                            composable("chat/{crewId}", listOf(navArgument("crewId") { defaultValue = "C1" })) { ChatCrewDestination(container, nav)(this, it) }
                        } else {
                            composable("dm/{email}", listOf(navArgument("email") { defaultValue = peer })) { ChatDmDestination(container, nav)(this, it) }
                        }
                    }
                }
            }
        }
    }

    @Test
    fun crewChatShowsHistoryTheLockAndWhyASendFails() {
        // Seeding the local chat cache before the screen opens means the first text shown comes
        // from the cache, before any socket history has arrived.
        container.chat.saveChat("C1", listOf(msg("sam@school.nl", "Uit cache")))
        start()
        rule.await("Uit cache")
        rule.onNodeWithText("Bikers").assertExists()
        socketEvent(SocketEvent.ChatHistory(listOf(msg("sam@school.nl", "Wie fietst er mee?"))))
        rule.await("Wie fietst er mee?")
        rule.onNode(hasSetTextAction()).performTextInput("Ik")
        // The socket state was never set to connected in this test, so the send is refused with
        // the not-yet-connected notice instead of being emitted.
        rule.onNodeWithContentDescription("Versturen").performClick()
        rule.await("Nog geen verbinding met de chat. Probeer het zo opnieuw.")
        // One lock event both shows its reason and disables the send button.
        socketEvent(SocketEvent.ChatLocked("Chat is alleen tijdens pauzes en vrije uren."))
        rule.await("Chat is alleen tijdens pauzes en vrije uren.")
        rule.onNodeWithContentDescription("Versturen").assertIsNotEnabled()
    }

    @Test
    fun directMessageKeepsToItsPeer() {
        start(peer = "anna.b@school.nl")
        rule.await("Anna.b")
        socketEvent(SocketEvent.DmHistory("anna.b@school.nl", listOf(msg("anna.b@school.nl", "Hoi Pim"))))
        rule.await("Hoi Pim")
        // A DM with no withUser that comes from a third address belongs to neither side of this
        // conversation and must stay hidden. The next message comes from yet another sender but
        // has withUser set to the peer, so it is shown.
        socketEvent(SocketEvent.DmMessage(msg("bob@school.nl", "Van Bob")))
        socketEvent(SocketEvent.DmMessage(msg("pim@school.nl", "Hoi Anna", with = "anna.b@school.nl")))
        rule.await("Hoi Anna")
        rule.onNodeWithText("Van Bob").assertDoesNotExist()
    }

    @Test
    fun attachingAFileUploadsItForTheNextMessage() {
        start()
        rule.await("Bikers")
        // Clicking attach makes AnsweringPickers return the temp file's Uri. Its bytes are then
        // posted to the upload route.
        rule.onNodeWithContentDescription("Bijlage toevoegen").performClick()
        rule.await("rooster.txt")
        val body = server.awaitRequest("POST /api/chat/upload").body.readUtf8()
        // The multipart part must carry the temp file's own name, the generic octet-stream type
        // and the file's text.
        assertTrue(body.contains("filename=\"${photo.name}\"") && body.contains("application/octet-stream") && body.contains("maandag"))
    }

    @Test
    fun attachmentLimitsAndSendOutcomes() {
        server = signedIn(routes)
        val vm = ChatViewModel(container.auth, container.chat, container.socket, container.roster, "C1", null)
        // One byte over 10 MiB (10 × 1024 × 1024 + 1 = 10,485,761 bytes) is refused with a notice
        // before any request is made.
        vm.uploadAttachment(ByteArray(10 * 1024 * 1024 + 1), "film.mp4", "video/mp4")
        assertEquals("Dit bestand is groter dan 10 MB.", vm.state.value.notice)
        // The Uri points at a file that does not exist, so handlePickedFile cannot read it and
        // reports that instead of uploading.
        runBlocking { handlePickedFile(ApplicationProvider.getApplicationContext(), Uri.fromFile(File(photo.path + ".weg")), vm) }
        assertEquals("Dit bestand kon niet worden gelezen.", vm.state.value.notice)
        // A 400 with an error field surfaces the server's own text as the notice. The wait on
        // uploading is needed because this upload finishes asynchronously.
        routes["POST /api/chat/upload"] = json("""{"error":"Bestandstype niet toegestaan."}""", 400)
        vm.uploadAttachment(byteArrayOf(1), "x.exe", "")
        waitUntil { !vm.state.value.uploading }
        assertEquals("Bestandstype niet toegestaan.", vm.state.value.notice)

        // Connected, but the emit fails: nothing is added and the text stays.
        vm._state.value = vm._state.value.copy(socketState = SocketState.CONNECTED, input = "Hoi", notice = null)
        vm.send()
        assertEquals("Bericht kon niet worden verstuurd.", vm.state.value.notice)
        assertEquals("Hoi", vm.state.value.input)

        // A pending bubble is confirmed by an ack, failed by a rejection, and a late ack changes nothing.
        val pending = ChatBubble(msg("pim@school.nl", "Hoi"), mine = true, pending = true)
        vm._state.value = vm._state.value.copy(messages = listOf(pending), sending = true)
        // A ChatAck with no payload clears pending on the bubble that was waiting for it.
        vm.handleEvent(SocketEvent.ChatAck(null))
        assertEquals(listOf(false), vm.state.value.messages.map { it.pending })
        vm._state.value = vm._state.value.copy(messages = listOf(pending), sending = true)
        vm.handleEvent(SocketEvent.ChatRejected("Niet netjes."))
        assertEquals("Niet netjes.", vm.state.value.notice)
        vm.handleEvent(SocketEvent.ChatAck(null))
        assertEquals(listOf(true), vm.state.value.messages.map { it.failed })
        // The rejection also ends sending, so a new message can be sent.
        assertTrue(!vm.state.value.sending)
        // Someone else's message while one's own still waits for its ack leaves it waiting.
        vm._state.value = vm._state.value.copy(messages = listOf(pending), sending = true)
        // An incoming message from another sender is not taken as the ack: sending stays on and
        // the own bubble stays pending.
        vm.handleEvent(SocketEvent.ChatMessage(msg("sam@school.nl", "Hallo")))
        assertTrue(vm.state.value.sending && vm.state.value.messages.first().pending)

        // Over 2000 characters the input is refused whole.
        vm.setInput("a".repeat(2_001))
        assertEquals("Hoi", vm.state.value.input)
    }

    @Test
    fun aRejectionWithoutItsOwnTextSaysTheMessageWasNotSent() {
        // Only assigned so the @After shutdown has a server to stop.
        server = MockWebServer()
        // This socket is never connected, so its registered listeners can be called by hand.
        val socket = IO.socket("http://127.0.0.1:9")
        // registerHandlers is private, so it is invoked by reflection to attach SocketManager's
        // listeners to this socket.
        SocketManager::class.java.getDeclaredMethod("registerHandlers", Socket::class.java).apply { isAccessible = true }.invoke(container.socket, socket)
        val event = runBlocking {
            // Starting UNDISPATCHED subscribes to events before the listener fires, so the single
            // emitted event is not missed.
            val first = async(start = CoroutineStart.UNDISPATCHED) { container.socket.events.first() }
            // An empty JSONObject carries no text, so the manager falls back to its default "not
            // sent" message.
            socket.listeners("chat-rejected").single().call(JSONObject())
            first.await()
        }
        assertEquals(SocketEvent.ChatRejected("Bericht niet verzonden."), event)
    }
}
