/*
 * Runs one chat screen, either a crew chat or a direct message with a single peer, and keeps
 * everything the screen shows in one immutable ChatUiState that each method replaces through copy.
 * Construction sets the title and cached messages first. It then starts collectors for socket
 * state and socket events, checks the roster status once, and connects. Sending adds an optimistic
 * pending bubble and starts an ack timeout. An ack, a rejection, a matching echoed message or a
 * fresh history then confirms or fails that bubble. After each history or appended message, the
 * confirmed messages are written back to the repository cache.
 */
package info.velvara.app.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import info.velvara.app.data.api.dto.ChatMessageDto
import info.velvara.app.data.repo.AuthRepository
import info.velvara.app.data.repo.ChatRepository
import info.velvara.app.data.repo.RosterRepository
import info.velvara.app.data.repo.SocketEvent
import info.velvara.app.data.repo.SocketManager
import info.velvara.app.data.repo.SocketState

import java.time.Instant
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ChatViewModel(
    private val auth: AuthRepository,
    private val chatRepository: ChatRepository,
    internal val socket: SocketManager,
    private val rosterRepository: RosterRepository,
    crewId: String?,
    peerEmail: String?,
) : ViewModel() {
    private val user = auth.cachedUser()
    internal val _state = MutableStateFlow(
        ChatUiState(
            title = when {
                // The title is the part of the email before '@' with its first character
                // titlecased, so "anna@host" gives "Anna".
                peerEmail != null -> peerEmail.substringBefore('@').replaceFirstChar { it.titlecase() }
                // Uses the crew name from the cached user's crews, or else the id up to its first
                // '-', so "noord-12" gives "noord".
                crewId != null -> user?.crews?.firstOrNull { it.crewId == crewId }?.name
                    ?: crewId.substringBefore('-')
                else -> "Chat"
            },
            subtitle = when {
                peerEmail != null -> "Persoonlijk bericht"
                crewId != null -> "Crewchat"
                else -> ""
            },
            crewId = crewId,
            peerEmail = peerEmail,
            myEmail = user?.email,
        ),
    )
    val state: StateFlow<ChatUiState> = _state.asStateFlow()
    private var ackTimeout: Job? = null
    /**
     * Makes sure openDm is sent only once per connection. It is reset on RECONNECTING, on
     * DISCONNECTED and in retryConnection so that the next CONNECTED reopens the DM.
     */
    internal var dmOpened = false

    init {
        // The peer takes precedence over the crew, in the same order saveCache uses, so reads and
        // writes hit the same cache entry.
        val cacheKey = peerEmail ?: crewId
        // With no key the list is empty. Loading ends at once, so cached messages show before any
        // history arrives.
        val cached = cacheKey?.let { chatRepository.cachedChat(it) }.orEmpty()
        _state.value = _state.value.copy(
            loading = false,
            messages = cached.map(::toBubble),
        )

        viewModelScope.launch {
            socket.state.collect { socketState ->
                _state.value = _state.value.copy(socketState = socketState)
                val peer = _state.value.peerEmail
                when {
                    // The DM is opened only once the socket reports CONNECTED, because the peer
                    // request needs a live connection.
                    socketState == SocketState.CONNECTED && peer != null && !dmOpened -> {
                        dmOpened = true
                        socket.openDm(peer)
                    }
                    socketState == SocketState.RECONNECTING ||
                        socketState == SocketState.DISCONNECTED -> {
                        dmOpened = false
                    }
                }
            }
        }

        viewModelScope.launch {
            socket.events.collect(::handleEvent)
        }

        viewModelScope.launch {
            // Any failure is swallowed and leaves the current lock as it is. The status lock
            // applies only to crew chats, while ChatLocked events can still lock either kind.
            runCatching { rosterRepository.status() }.onSuccess { status ->
                val locked = crewId != null && status.effectiveChatLocked
                _state.value = _state.value.copy(
                    locked = locked,
                    lockMessage = if (locked) "Chat is alleen tijdens pauzes en vrije uren." else null,
                )
            }
        }

        // Without a cached user email no connection is attempted; retryConnection needs the same
        // email.
        user?.email?.let { myEmail -> socket.connect(myEmail, crewId) }
    }

    fun setInput(value: String) {
        // Text over 2,000 characters is rejected whole rather than truncated, so the previous
        // input stays.
        if (value.length <= 2_000) {
            _state.value = _state.value.copy(input = value)
        }
    }

    fun clearAttachment() {
        _state.value = _state.value.copy(attachment = null)
    }

    fun send() {
        val current = _state.value
        // Only one send may be in flight, and none while an upload is running.
        if (current.sending || current.uploading) return
        val body = current.input.trim()
        val attachment = current.attachment
        // An attachment alone is enough to send, even with a blank body.
        if (body.isBlank() && attachment == null) return
        if (current.locked) {
            _state.value = current.copy(
                notice = current.lockMessage ?: "Chat is nu op slot.",
                noticeError = true,
            )
            return
        }
        if (current.socketState != SocketState.CONNECTED) {
            _state.value = current.copy(
                notice = "Nog geen verbinding met de chat. Probeer het zo opnieuw.",
                noticeError = true,
            )
            return
        }

        val sent = if (current.peerEmail != null) {
            // A DM goes to the peer; otherwise the message goes to the crew chat joined at
            // connect.
            socket.sendDm(current.peerEmail, body, attachment?.id)
        } else {
            socket.sendChat(body, attachment?.id)
        }
        // When the socket refuses the message, no bubble is added and the typed input is kept for
        // another try.
        if (!sent) {
            _state.value = current.copy(notice = "Bericht kon niet worden verstuurd.", noticeError = true)
            return
        }

        // Negative ids mark local messages that the server has not confirmed yet.
        val optimistic = ChatBubble(
            dto = ChatMessageDto(
                id = -System.currentTimeMillis(),
                email = current.myEmail,
                userId = current.myEmail,
                name = user?.naam ?: "Ik",
                text = body,
                timestamp = Instant.now().toString(),
                avatarUrl = user?.avatarUrl,
                attachment = attachment,
                withUser = current.peerEmail,
            ),
            mine = true,
            pending = true,
        )
        // Built from the snapshot taken at the start, so input and attachment are cleared only
        // once the socket has accepted the message.
        _state.value = current.copy(
            messages = current.messages + optimistic,
            input = "",
            sending = true,
            attachment = null,
            notice = null,
        )
        awaitAck()
    }

    fun uploadAttachment(bytes: ByteArray, name: String, mime: String) {
        if (_state.value.uploading) return
        // The limit is 10 × 1024 × 1024 = 10,485,760 bytes, and a file of exactly that size is
        // allowed.
        if (bytes.size > MAX_ATTACHMENT_BYTES) {
            _state.value = _state.value.copy(
                notice = "Dit bestand is groter dan 10 MB.",
                noticeError = true,
            )
            return
        }
        _state.value = _state.value.copy(uploading = true, notice = null)
        viewModelScope.launch {
            runCatching {
                // A response without an attachment counts as a failed upload and gets the generic
                // notice.
                chatRepository.upload(bytes, name, mime).attachment
            }.onSuccess { attachment ->
                _state.value = _state.value.copy(
                    uploading = false,
                    attachment = attachment,
                    notice = if (attachment == null) "Bestand kon niet worden geüpload." else null,
                    noticeError = attachment == null,
                )
            }.onFailure { error ->
                if (error is CancellationException) throw error
                // Shows the error's own message, or the generic text when that message is empty or
                // blank.
                _state.value = _state.value.copy(
                    uploading = false,
                    notice = error.message.orEmpty().ifBlank { "Bestand kon niet worden geüpload." },
                    noticeError = true,
                )
            }
        }
    }

    /**
     * Also clears uploading, so a file that could not be read does not leave the upload state
     * stuck.
     */
    fun reportFileError(message: String) {
        _state.value = _state.value.copy(uploading = false, notice = message, noticeError = true)
    }

    fun retryConnection() {
        val email = _state.value.myEmail ?: return
        dmOpened = false
        socket.connect(email, _state.value.crewId)
    }

    fun dismissNotice() {
        _state.value = _state.value.copy(notice = null)
    }

    internal fun handleEvent(event: SocketEvent) {
        // Crew history and messages are ignored on a DM screen, and DM events are ignored unless
        // they concern this peer.
        when (event) {
            is SocketEvent.ChatHistory -> if (_state.value.peerEmail == null) {
                replaceMessages(event.messages)
            }
            is SocketEvent.ChatMessage -> if (_state.value.peerEmail == null) {
                appendMessage(event.message)
            }
            is SocketEvent.ChatAck, is SocketEvent.DmAck -> onAck()
            is SocketEvent.ChatRejected -> failPending(event.message)
            is SocketEvent.DmError -> failPending(event.message)
            is SocketEvent.ChatLocked -> {
                _state.value = _state.value.copy(locked = true, lockMessage = event.message)
            }
            is SocketEvent.ChatUnlocked -> {
                _state.value = _state.value.copy(locked = false, lockMessage = null)
            }
            is SocketEvent.DmHistory -> if (matchesPeer(event.peer)) {
                replaceMessages(event.messages)
            }
            is SocketEvent.DmMessage -> if (belongsToThisDm(event.message)) {
                appendMessage(event.message)
            }
            else -> Unit
        }
    }

    private fun onAck() {
        ackTimeout?.cancel()
        val current = _state.value
        // An ack does not name a message, so it confirms every pending bubble at once. An ack with
        // nothing pending and no send in flight changes nothing.
        if (!current.sending && current.messages.none { it.pending }) return
        _state.value = current.copy(
            sending = false,
            messages = current.messages.map { bubble ->
                if (bubble.pending) bubble.copy(pending = false) else bubble
            },
        )
    }

    /**
     * Marks every pending bubble as failed, cancels the timeout and shows the server's text as an
     * error notice.
     */
    private fun failPending(message: String) {
        ackTimeout?.cancel()
        val current = _state.value
        _state.value = current.copy(
            sending = false,
            messages = current.messages.map { bubble ->
                if (bubble.pending) bubble.copy(pending = false, failed = true) else bubble
            },
            notice = message,
            noticeError = true,
        )
    }

    private fun awaitAck() {
        // Each send restarts the 10-second timer, so only the latest send's timeout can fire.
        ackTimeout?.cancel()
        ackTimeout = viewModelScope.launch {
            delay(TIMEOUT_ACK_MS)
            val current = _state.value
            // If an ack, an echo or a history has already ended the send, the timer does nothing.
            if (!current.sending) return@launch
            _state.value = current.copy(
                sending = false,
                messages = current.messages.map { bubble ->
                    if (bubble.pending) bubble.copy(pending = false, failed = true) else bubble
                },
                notice = "Geen bevestiging van de server. Controleer je verbinding.",
                noticeError = true,
            )
        }
    }

    private fun replaceMessages(messages: List<ChatMessageDto>) {
        val current = _state.value
        // Local pending or failed bubbles survive a new history unless it holds a message with the
        // same body and attachment id. For example, a failed "hoi" missing from the history stays
        // at the end of the list.
        val retryable = current.messages.filter { bubble ->
            (bubble.pending || bubble.failed) && messages.none { message ->
                message.body == bubble.dto.body &&
                    message.attachment?.id == bubble.dto.attachment?.id
            }
        }
        val messages = messages.map(::toBubble) + retryable
        // The send state is recomputed from the list, and the timer stops once nothing waits for
        // an ack.
        if (messages.none { it.pending }) ackTimeout?.cancel()
        _state.value = current.copy(
            loading = false,
            messages = messages,
            sending = messages.any { it.pending },
        )
        saveCache(messages)
    }

    private fun appendMessage(message: ChatMessageDto) {
        val current = _state.value
        // Drops a message whose positive server id is already shown. Negative local ids and null
        // ids never match here.
        if (current.messages.any { (it.dto.id ?: 0L) > 0L && it.dto.id == message.id }) return

        // The latest own local bubble with the same body and attachment id is swapped in place for
        // the server copy, so the message is not shown twice.
        val optimisticIndex = current.messages.indexOfLast { bubble ->
            bubble.mine && (bubble.dto.id ?: 0L) < 0L &&
                bubble.dto.body == message.body &&
                bubble.dto.attachment?.id == message.attachment?.id
        }
        val updated = if (optimisticIndex >= 0) {
            current.messages.toMutableList().also { it[optimisticIndex] = toBubble(message) }
        } else {
            current.messages + toBubble(message)
        }
        // As with a history, the ack timeout ends only once no own bubble waits for its ack, so
        // someone else's message leaves it running.
        val stillPending = updated.any { it.pending }
        if (!stillPending) ackTimeout?.cancel()
        _state.value = current.copy(messages = updated, sending = stillPending)
        saveCache(updated)
    }

    private fun saveCache(messages: List<ChatBubble>) {
        // Nothing is saved when there is neither a peer nor a crew.
        val cacheKey = _state.value.peerEmail ?: _state.value.crewId ?: return
        // Only confirmed messages are cached, so pending or failed bubbles do not come back after
        // a restart.
        chatRepository.saveChat(cacheKey, messages.filterNot { it.pending || it.failed }.map { it.dto })
    }

    private fun matchesPeer(peer: String?): Boolean {
        val peerEmail = _state.value.peerEmail ?: return false
        // A history without a peer is taken as belonging to this DM.
        return peer == null || peer.equals(peerEmail, ignoreCase = true)
    }

    private fun belongsToThisDm(message: ChatMessageDto): Boolean {
        val peerEmail = _state.value.peerEmail ?: return false
        val myEmail = _state.value.myEmail
        val authorEmail = message.userId ?: message.email
        val otherEmail = if (myEmail != null && authorEmail.equals(myEmail, ignoreCase = true)) {
            message.withUser
        } else {
            authorEmail
        }
        return otherEmail.equals(peerEmail, ignoreCase = true)
    }

    private fun toBubble(dto: ChatMessageDto): ChatBubble {
        // Falls back to the cached user when the state has no email.
        val myEmail = _state.value.myEmail ?: user?.email
        val mine = when {
            dto.email == myEmail || dto.userId == myEmail -> true
            // A userId equal to my email's local part also counts as mine, so "a" matches "a@x".
            myEmail != null && dto.userId == myEmail.substringBefore('@') -> true
            // The name alone decides only when the message carries no email and the name equals
            // the cached user's name.
            dto.name != null -> dto.name == user?.naam && dto.email == null
            else -> false
        }
        return ChatBubble(dto, mine)
    }

    private companion object {
        const val MAX_ATTACHMENT_BYTES = 10 * 1024 * 1024
        /**
         * Ten seconds before a pending send is marked as failed.
         */
        const val TIMEOUT_ACK_MS = 10_000L
    }
}
