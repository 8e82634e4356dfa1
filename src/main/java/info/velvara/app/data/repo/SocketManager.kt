/*
 * Keeps a single Socket.IO connection per signed-in email and turns its traffic into two flows: a
 * coarse connection state and a stream of typed events. A call to connect builds the socket with
 * the session cookie, stores it in socketRef, registers handlers, then starts it; each handler
 * decodes its payload and pushes one SocketEvent. The email and crewId fields are shared with the
 * connect handler, which re-sends them on every reconnect, so connect or joinCrew must update them
 * before the handshake completes. The send methods emit only on a live socket and swallow emit
 * exceptions; disconnect clears the socket and account.
 */
package info.velvara.app.data.repo

import info.velvara.app.data.api.dto.ChatHistoryPayload
import info.velvara.app.data.api.dto.ChatMessageDto
import io.socket.client.IO
import io.socket.client.Socket
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject

/**
 * Native Socket.IO client.
 *
 *  - One [Socket] per logged-in account, opened after login and torn down on logout.
 *  - Auth rides on the session cookie, attached as a handshake header. On connect the
 *    socket re-asserts the user's email (`register-socket`) and re-joins the crew room.
 *  - Reconnect handling is delegated to the engine ([IO.Options.reconnection] true);
 *    we expose coarse [state] for a connection indicator and emit every server event as
 *    a [SocketEvent].
 */
class SocketManager(
    private val cookieHeaderProvider: () -> String,
    private val json: Json,
    private val baseUrl: String = BASE_URL,
) {
    /**
     * Moves to CONNECTING in connect, CONNECTED on the connect event, RECONNECTING on drops or
     * errors of the current socket, and DISCONNECTED on teardown or setup failure.
     */
    private val _state = MutableStateFlow(SocketState.DISCONNECTED)
    val state: StateFlow<SocketState> = _state.asStateFlow()

    /**
     * With replay 0, late collectors miss earlier events. The 64-slot buffer lets tryEmit succeed
     * without suspending; once it is full behind a slow collector, further events are dropped.
     */
    private val _events = MutableSharedFlow<SocketEvent>(
        replay = 0,
        extraBufferCapacity = 64,
    )
    val events: SharedFlow<SocketEvent> = _events.asSharedFlow()

    /**
     * Holds the current socket; handlers compare against it by identity so a replaced socket
     * cannot change state.
     */
    private val socketRef = AtomicReference<Socket?>(null)
    /**
     * Email the current socket was opened for; cleared on disconnect so the next connect builds a
     * fresh socket.
     */
    @Volatile private var account: String? = null
    @Volatile private var email: String? = null
    /**
     * Read by the connect handler, so every reconnect re-joins the most recently requested crew.
     */
    @Volatile private var crewId: String? = null

    /**
     * Open (or re-open) the socket for [userEmail]/[activeCrewId]. Idempotent: a second
     * call for the same account with a live socket only joins the crew room if it changed.
     */
    fun connect(userEmail: String, activeCrewId: String?) {
        // Captured before crewId is overwritten so the reuse branch can tell whether the crew
        // changed.
        val previousCrew = crewId
        email = userEmail
        crewId = activeCrewId
        val existing = socketRef.get()
        // Reuses the socket while it is connected or still retrying for the same account. Example:
        // a second call during CONNECTING with a new crew emits nothing here, but the updated
        // crewId is joined when the connect event fires.
        if (existing != null && account == userEmail && (existing.connected() ||
                state.value == SocketState.CONNECTING ||
                state.value == SocketState.RECONNECTING)
        ) {
            // While not yet connected, joining is left to the connect handler.
            if (existing.connected() && activeCrewId != null && activeCrewId != previousCrew) {
                runCatching { existing.emit("join-crew-room", JSONObject().put("crewId", activeCrewId)) }
            }
            return
        }
        val cookie = cookieHeaderProvider()
        // Without a cookie no handshake is attempted and the state reports DISCONNECTED.
        if (cookie.isBlank()) {
            _state.value = SocketState.DISCONNECTED
            return
        }
        // Clearing socketRef first means the old socket's disconnect event fails the identity
        // check and cannot overwrite the new CONNECTING state.
        disconnectSocket()
        account = userEmail
        _state.value = SocketState.CONNECTING

        // Delays are in milliseconds: retries back off from 1 s up to a 30 s cap, and each attempt
        // times out after 20 s.
        val options = IO.Options().apply {
            reconnection = true
            reconnectionDelay = 1_000
            reconnectionDelayMax = 30_000
            timeout = 20_000
            extraHeaders = mutableMapOf("Cookie" to listOf(cookie))
        }
        // IO.socket can throw for a malformed URL; treat that as a failed connect.
        val created = runCatching { IO.socket(baseUrl, options) }.getOrElse {
            _state.value = SocketState.DISCONNECTED
            return
        }
        // Stored before handlers are registered and connect is called, so the identity checks in
        // the handlers already match this socket.
        socketRef.set(created)
        registerHandlers(created)
        if (runCatching { created.connect() }.isFailure) {
            _state.value = SocketState.DISCONNECTED
        }
    }

    /** Join (or switch to) a crew room. */
    fun joinCrew(activeCrewId: String) {
        // Stored even when offline so the connect handler joins this crew once the socket comes
        // up.
        crewId = activeCrewId
        val s = socketRef.get() ?: return
        if (s.connected()) {
            runCatching { s.emit("join-crew-room", JSONObject().put("crewId", activeCrewId)) }
        }
    }

    /** Send a crew chat message. Returns false if the socket is not connected. */
    fun sendChat(text: String, attachmentId: Int? = null): Boolean {
        // Both null and offline sockets return false without queueing the message.
        val s = socketRef.get() ?: return false
        if (!s.connected()) return false
        val payload = JSONObject().put("message", text).apply {
            if (attachmentId != null) put("attachmentId", attachmentId)
        }
        // True only means emit did not throw; the server's verdict arrives later as chat-ack or
        // chat-rejected.
        return runCatching { s.emit("chat-message", payload) }.isSuccess
    }

    /** Open a 1-on-1 conversation with [peerEmail]. */
    fun openDm(peerEmail: String) {
        val s = socketRef.get() ?: return
        if (!s.connected()) return
        runCatching { s.emit("dm-open", JSONObject().put("with", peerEmail)) }
    }

    /** Send a 1-on-1 message to [peerEmail]. */
    fun sendDm(peerEmail: String, text: String, attachmentId: Int? = null): Boolean {
        val s = socketRef.get() ?: return false
        if (!s.connected()) return false
        val payload = JSONObject().put("with", peerEmail).put("message", text).apply {
            if (attachmentId != null) put("attachmentId", attachmentId)
        }
        return runCatching { s.emit("dm-message", payload) }.isSuccess
    }

    /** Tear the socket down and release every handler. */
    fun disconnect() {
        disconnectSocket()
        account = null
        _state.value = SocketState.DISCONNECTED
    }

    private fun disconnectSocket() {
        // getAndSet makes teardown run once even if called twice; each step is wrapped so one
        // failure does not skip the rest.
        val old = socketRef.getAndSet(null) ?: return
        runCatching { old.off() }
        runCatching { old.disconnect() }
        runCatching { old.close() }
    }

    private fun registerHandlers(s: Socket) {
        // Fires after each successful connect or reconnect, reading the current email and crewId.
        s.on(Socket.EVENT_CONNECT) {
            _state.value = SocketState.CONNECTED
            // Re-assert the user's email and re-join the active crew room.
            email?.let { e -> runCatching { s.emit("register-socket", JSONObject().put("email", e)) } }
            crewId?.let { c -> runCatching { s.emit("join-crew-room", JSONObject().put("crewId", c)) } }
        }
        s.on(Socket.EVENT_DISCONNECT) {
            // Only the current socket can move the state; the engine retries, hence RECONNECTING
            // rather than DISCONNECTED.
            if (socketRef.get() === s) _state.value = SocketState.RECONNECTING
        }
        s.on(Socket.EVENT_CONNECT_ERROR) {
            if (socketRef.get() === s) _state.value = SocketState.RECONNECTING
        }

        // --- Crew chat ---
        s.on("chat-history") { args -> emitChatHistory(args) }
        // Messages that fail to decode are dropped without an event.
        s.on("chat-message") { args -> parseMessage(args)?.let { emit(SocketEvent.ChatMessage(it)) } }
        s.on("chat-ack") { args -> emit(SocketEvent.ChatAck(args.firstObject()?.optString("timestamp"))) }
        // Missing or blank server text falls back to a fixed Dutch message.
        s.on("chat-rejected") { args ->
            emit(
                SocketEvent.ChatRejected(
                    message = args.firstObject()?.optString("message")?.takeIf { it.isNotBlank() }
                        ?: "Bericht niet verzonden.",
                ),
            )
        }
        s.on("chat-locked") { args ->
            emit(
                SocketEvent.ChatLocked(
                    message = args.firstObject()?.optString("message")?.takeIf { it.isNotBlank() }
                        ?: "Chat is nu op slot.",
                ),
            )
        }
        s.on("chat-unlocked") { emit(SocketEvent.ChatUnlocked) }

        // --- 1-on-1 DMs ---
        s.on("dm-history") { args ->
            val body = args.firstObject() ?: return@on
            val with = body.optString("with").takeIf { it.isNotBlank() }
            // A blank peer becomes null and a missing messages array an empty history.
            emit(SocketEvent.DmHistory(with, parseMessages(body.optJSONArray("messages") ?: JSONArray())))
        }
        s.on("dm-message") { args -> parseMessage(args)?.let { emit(SocketEvent.DmMessage(it)) } }
        s.on("dm-ack") { emit(SocketEvent.DmAck) }
        s.on("dm-error") { args ->
            emit(
                SocketEvent.DmError(
                    args.firstObject()?.optString("message")?.takeIf { it.isNotBlank() }
                        ?: "Bericht niet verzonden.",
                ),
            )
        }

        // --- Notifications and sync events ---
        s.on("native-notification") { args ->
            val o = args.firstObject() ?: return@on
            // Blank title and url fall back to fixed defaults; blank category and tag become null.
            emit(
                SocketEvent.NativeNotification(
                    title = o.optString("title").ifBlank { "Velvara" },
                    body = o.optString("body"),
                    path = o.optString("url").ifBlank { "/dashboard" },
                    category = o.optString("category").takeIf { it.isNotBlank() },
                    tag = o.optString("tag").takeIf { it.isNotBlank() },
                ),
            )
        }
        s.on("prikbord-update") { args -> emit(SocketEvent.PrikbordUpdate(args.firstObject()?.optString("crewId"))) }
        s.on("schedule-updated") { emit(SocketEvent.ScheduleUpdated) }
        s.on("bike-friend-updated") { emit(SocketEvent.BikeFriendUpdated) }
        s.on("avatar-updated") { emit(SocketEvent.AvatarUpdated) }
        s.on("lesuitval-updated") { emit(SocketEvent.LesuitvalUpdated) }
        // Rejections map to the same refresh event as updates, as do expired lesson changes below.
        s.on("lesuitval-rejected") { emit(SocketEvent.LesuitvalUpdated) }
        s.on("lesson-change-update") { emit(SocketEvent.LessonChangeUpdated) }
        s.on("lesson-change-expired") { emit(SocketEvent.LessonChangeUpdated) }
        s.on("scraping-started") {
            emit(
                SocketEvent.ScrapingStarted(
                    it.firstObject()?.optString("message")?.takeIf { it.isNotBlank() }
                        ?: "Rooster verversen…",
                ),
            )
        }
    }

    /**
     * History arrives as a bare array, an object with messages, or a JSON string. Empty args emit
     * nothing; an unknown type or a string that fails to decode emits an empty history.
     */
    private fun emitChatHistory(args: Array<Any?>) {
        val first = args.firstOrNull() ?: return
        val messages = when (first) {
            is JSONArray -> parseMessages(first)
            is JSONObject -> parseMessages(first.optJSONArray("messages") ?: JSONArray())
            is String -> runCatching {
                json.decodeFromString<ChatHistoryPayload>(json.parseToJsonElement(first).toString())
                    .messages
            }.getOrDefault(emptyList())
            else -> emptyList()
        }
        emit(SocketEvent.ChatHistory(messages))
    }

    private fun parseMessages(array: JSONArray): List<ChatMessageDto> =
        buildList {
            for (i in 0 until array.length()) {
                // Non-object entries and entries that fail to decode are skipped, so the list may
                // be shorter than the array.
                val obj = array.optJSONObject(i) ?: continue
                parseDto(obj)?.let { add(it) }
            }
        }

    private fun parseMessage(args: Array<Any?>): ChatMessageDto? {
        val obj = args.firstObject() ?: return null
        return parseDto(obj)
    }

    /**
     * Decodes through the object's JSON text; any decoding failure gives null.
     */
    private fun parseDto(obj: JSONObject): ChatMessageDto? =
        runCatching {
            json.decodeFromString<ChatMessageDto>(obj.toString())
        }.getOrNull()

    /**
     * Accepts a JSONObject or a string holding a JSON object; anything else, or unparsable text,
     * gives null.
     */
    private fun Array<Any?>.firstObject(): JSONObject? =
        when (val first = firstOrNull()) {
            is JSONObject -> first
            is String -> runCatching { JSONObject(first) }.getOrNull()
            else -> null
        }

    private fun emit(event: SocketEvent) {
        // Non-suspending, so socket callback threads can call it; the result is ignored, so
        // dropped events go unnoticed.
        _events.tryEmit(event)
    }

    companion object {
        /**
         * Default server address, used when no baseUrl is passed in.
         */
        const val BASE_URL: String = "https://chat-server.example"
    }
}
