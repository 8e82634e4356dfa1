package info.velvara.app.data.repo

import info.velvara.app.data.api.ApiException
import info.velvara.app.data.api.VelvaraApi
import info.velvara.app.data.api.dto.PackStateDto
import info.velvara.app.data.api.dto.PackStateRequest
import info.velvara.app.data.api.safeApi
import info.velvara.app.data.local.PackStore
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Lokaal gecachte pack-state met debounced opslag naar de server.
 *
 * `queueSave` schrijft meteen lokaal en debounced de volledige state. [flush] verstuurt de
 * openstaande opslag onmiddellijk.
 */
class PackRepository(
    private val api: VelvaraApi,
    private val store: PackStore,
    private val scope: CoroutineScope,
    private val currentEmail: () -> String?,
) {

    private companion object {
        const val SAVE_DELAY_MS = 350L
    }

    private data class PendingSave(val email: String, val state: PackStateDto)

    private var debounceJob: Job? = null
    private var pending: PendingSave? = null
    private val lock = Any()
    private val saveMutex = Mutex()

    fun cached(email: String): PackStateDto? = store.stateFor(email)
    fun saveLocal(email: String, state: PackStateDto) = store.saveState(email, state)

    suspend fun fetch(): PackStateDto? = safeApi { api.packState() }.state

    /**
     * Slaat de state meteen lokaal op en plant een serveropslag; een nieuwe aanroep binnen
     * de wachttijd vervangt de vorige.
     */
    fun queueSave(email: String, state: PackStateDto) {
        store.saveState(email, state)

        // Only the pending copy is normalized, so the login check below ignores case and
        // surrounding spaces. The local store keeps the email as passed.
        val email = normalize(email)
        synchronized(lock) { pending = PendingSave(email, state) }

        // Cancelling the previous job means only the last state queued within 350 ms is sent.
        debounceJob?.cancel()
        debounceJob = scope.launch {
            delay(SAVE_DELAY_MS)
            flushNow()
        }
    }

    /** Forceer de pending save onmiddellijk. */
    fun flush() {
        scope.launch { flushNow() }
    }

    private suspend fun flushNow() {
        saveMutex.withLock {
            // Taking and clearing pending under the lock sends each queued state at most once. A
            // later flush finds null and returns.
            val combo = synchronized(lock) {
                val value = pending
                pending = null
                value
            } ?: return
            // Alleen opslaan als dezelfde gebruiker nog is ingelogd.
            if (normalize(currentEmail() ?: "") != combo.email) return
            try {
                safeApi { api.savePackState(PackStateRequest(combo.state)) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                // Mislukte opslag wordt genegeerd; de state staat al lokaal.
            }
        }
    }

    private fun normalize(email: String): String = email.lowercase(Locale("nl")).trim()
}
