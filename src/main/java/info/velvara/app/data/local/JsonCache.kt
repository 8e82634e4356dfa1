package info.velvara.app.data.local

import android.content.Context

import info.velvara.app.data.api.dto.BikeStatusResponse
import info.velvara.app.data.api.dto.ChatMessageDto
import info.velvara.app.data.api.dto.PrikbordPostDto
import info.velvara.app.data.api.dto.UserDto

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Klein JSON-bestandscacheje in `filesDir/cache`. Een onleesbaar of ongeldig bestand
 * levert bij het laden `null` (of een lege lijst) op.
 */
class JsonCache(context: Context, private val json: Json) {

    private val dir: File = File(context.filesDir, "cache").apply { mkdirs() }

    fun saveUser(user: UserDto) = write("user.json", json.encodeToString(user))
    /**
     * Invalid JSON yields null but leaves the file in place.
     */
    fun loadUser(): UserDto? = read("user.json")?.let {
        runCatching { json.decodeFromString<UserDto>(it) }.getOrNull()
    }

    fun saveBike(status: BikeStatusResponse) = write("bike.json", json.encodeToString(status))
    fun loadBike(): BikeStatusResponse? = read("bike.json")?.let {
        runCatching { json.decodeFromString<BikeStatusResponse>(it) }.getOrNull()
    }

    /**
     * Characters outside [A-Za-z0-9_-] become "_", so "a/b" is stored as "prikbord-a_b.json"
     * inside the cache dir. Ids that differ only in such characters share one file.
     */
    fun savePrikbord(crewId: String, posts: List<PrikbordPostDto>) =
        write("prikbord-${Regex("[^A-Za-z0-9_-]").replace(crewId, "_")}.json", json.encodeToString(posts))

    fun loadPrikbord(crewId: String): List<PrikbordPostDto> =
        read("prikbord-${Regex("[^A-Za-z0-9_-]").replace(crewId, "_")}.json")?.let {
            runCatching { json.decodeFromString<List<PrikbordPostDto>>(it) }.getOrNull()
        } ?: emptyList()

    /**
     * takeLast keeps the final 100 entries in list order, so 150 messages leave 51 to 150.
     */
    fun saveChat(crewId: String, messages: List<ChatMessageDto>) =
        // Cacheer alleen de laatste 100 berichten.
        write(
            "chat-${Regex("[^A-Za-z0-9_-]").replace(crewId, "_")}.json",
            json.encodeToString(messages.takeLast(100)),
        )

    fun loadChat(crewId: String): List<ChatMessageDto> =
        read("chat-${Regex("[^A-Za-z0-9_-]").replace(crewId, "_")}.json")?.let {
            runCatching { json.decodeFromString<List<ChatMessageDto>>(it) }.getOrNull()
        } ?: emptyList()

    /** Counts the saves of the morning snapshot, so an open widget session draws each new one. */
    val morningSaves = MutableStateFlow(0)

    fun saveMorning(snapshot: MorningSnapshot) {
        write("morning.json", json.encodeToString(snapshot))
        morningSaves.update { it + 1 }
    }

    fun loadMorning(): MorningSnapshot? = read("morning.json")?.let {
        runCatching { json.decodeFromString<MorningSnapshot>(it) }.getOrNull()
    }

    /**
     * Wist de accountgebonden caches (user, fiets, rooster, crew, prikborden, chat,
     * ochtendsnapshot); overige bestanden in de cachemap blijven staan.
     */
    fun clearUserScoped() {
        // listFiles returns null when the dir is missing, and then nothing is deleted.
        dir.listFiles()?.forEach { file ->
            val userScoped = file.name == "user.json" || file.name == "bike.json" ||
                file.name.startsWith("prikbord") || file.name.startsWith("chat-") ||
                file.name == "schedule.json" || file.name == "crew.json" ||
                file.name == "morning.json"
            if (userScoped) file.delete()
        }
    }

    /** Wist alle bestanden in de cachemap. */
    fun clearAll() {
        dir.listFiles()?.forEach { it.delete() }
    }

    /**
     * Writes to a sibling .tmp file and then moves it over the target, so a reader sees either the
     * old or the new content in full. Any failure is swallowed: the old file stays and the .tmp
     * file is removed.
     */
    fun write(name: String, content: String) {
        val file = File(dir, name)
        val tmp = File(dir, "$name.tmp")
        val result = runCatching {
            tmp.writeText(content)
            Files.move(
                tmp.toPath(), file.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
            )
        }
        // Atomische vervanging; bij een fout wordt het .tmp-bestand opgeruimd.
        if (result.isFailure) tmp.delete()
    }

    /**
     * Returns null when the file is missing. An unreadable file is deleted, so the next load
     * starts empty.
     */
    fun read(name: String): String? {
        val file = File(dir, name)
        if (!file.exists()) return null
        // Verwijder het bestand ook bij een leesfout.
        return runCatching { file.readText() }
            .onFailure { file.delete() }
            .getOrNull()
    }
}
