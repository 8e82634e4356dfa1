/*
 * Typed events a socket layer can emit, from payload-free refresh signals to chat and
 * direct-message traffic. Because the interface is sealed, a `when` over SocketEvent with no else
 * branch must cover every case, so adding a variant breaks each such consumer at compile time.
 */
package info.velvara.app.data.repo

import info.velvara.app.data.api.dto.ChatMessageDto

sealed interface SocketEvent {
    /**
     * As data objects, these signals have one instance each and print by name.
     */
    data object ScheduleUpdated : SocketEvent
    data object AvatarUpdated : SocketEvent
    data object LessonChangeUpdated : SocketEvent
    data object LesuitvalUpdated : SocketEvent
    data object BikeFriendUpdated : SocketEvent
    data class ScrapingStarted(val message: String) : SocketEvent
    data class PrikbordUpdate(val crewId: String?) : SocketEvent
    data class NativeNotification(
        val title: String,
        val body: String,
        val path: String,
        val category: String?,
        val tag: String?,
    ) : SocketEvent
    data class ChatHistory(val messages: List<ChatMessageDto>) : SocketEvent
    data class ChatMessage(val message: ChatMessageDto) : SocketEvent
    data class ChatAck(val timestamp: String?) : SocketEvent
    data class ChatRejected(val message: String) : SocketEvent
    data class ChatLocked(val message: String) : SocketEvent
    data object ChatUnlocked : SocketEvent
    /**
     * peer is nullable, so a history may arrive without naming the other party.
     */
    data class DmHistory(val peer: String?, val messages: List<ChatMessageDto>) : SocketEvent
    data class DmMessage(val message: ChatMessageDto) : SocketEvent
    data object DmAck : SocketEvent
    data class DmError(val message: String) : SocketEvent
}
