package info.velvara.app.data.repo

import info.velvara.app.data.api.VelvaraApi
import info.velvara.app.data.api.dto.ChatMessageDto
import info.velvara.app.data.api.dto.DmContactDto
import info.velvara.app.data.api.dto.UploadResponse
import info.velvara.app.data.api.safeApi
import info.velvara.app.data.local.JsonCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Chat: contacten en uploads via REST, berichten lokaal gecachet per crew;
 * realtime verkeer loopt via [socket].
 */
class ChatRepository(
    internal val api: VelvaraApi,
    private val cache: JsonCache,
    val socket: SocketManager,
) {
    /**
     * Contacten voor de directe-berichten-lijst, altijd van de server en nooit uit de
     * lokale cache.
     */
    suspend fun contacts(): List<DmContactDto> = safeApi { api.dmContacts() }.contacts

    /**
     * Reads only the local cache for this crew, never the network.
     */
    fun cachedChat(crewId: String): List<ChatMessageDto> = cache.loadChat(crewId)

    fun saveChat(crewId: String, messages: List<ChatMessageDto>) = cache.saveChat(crewId, messages)

    /**
     * Beeld/bestand uit het geheugen als multipart-deel uploaden; een ongeldig MIME-type
     * valt terug op application/octet-stream en een lege naam op "bijlage".
     */
    suspend fun upload(file: ByteArray, name: String, mime: String): UploadResponse =
        withContext(Dispatchers.IO) {
            // toMediaType throws on a malformed type string, so runCatching turns that into the
            // octet-stream fallback instead of failing the upload.
            val mediaType = runCatching { mime.toMediaType() }
                .getOrElse { "application/octet-stream".toMediaType() }
            // The whole file stays in memory for the request.
            val body = file.toRequestBody(mediaType)
            // ifBlank also replaces a name of only spaces, not just an empty one. The form field
            // is always named "file".
            val part = MultipartBody.Part.createFormData("file", name.ifBlank { "bijlage" }, body)
            safeApi { api.uploadChatFile(part) }
        }
}
