package info.velvara.app.ui.homework

import android.content.Context
import android.net.Uri

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import info.velvara.app.data.api.ApiException
import info.velvara.app.data.api.dto.HomeworkBringItemDto
import info.velvara.app.data.api.dto.HomeworkItemDto
import info.velvara.app.data.repo.HomeworkRepository

import java.io.IOException
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Number of days after today that a refresh asks for. */
private const val LOAD_DAYS_AHEAD = 21L

/**
 * Holds the homework screen's state and the actions that change it.
 */
class HomeworkViewModel(
    private val repository: HomeworkRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(HomeworkUiState())
    val state: StateFlow<HomeworkUiState> = _state.asStateFlow()

    init {
        load(initial = true)
    }

    /**
     * Refresh the homework from a week back until [LOAD_DAYS_AHEAD] days
     * ahead (Amsterdam time).
     *
     * Never clears what's already on screen on a failed refresh — the
     * user still sees what they had, with a notice — and only falls back
     * to a full-screen error when there is nothing on screen yet.
     */
    fun load(initial: Boolean = false) {
        // Debounce: no second overlapping request while one is in flight.
        if (_state.value.refreshing) return
        // The full-screen spinner is shown only on the first load while the list is still empty;
        // later refreshes keep the list visible.
        _state.value =
            _state.value.copy(
                initialLoading = initial && _state.value.items.isEmpty(),
                refreshing = true,
                error = null,
            )
        viewModelScope.launch {
            try {
                // The window runs from a week back to three weeks ahead, in Amsterdam time. For
                // example, on the 10th it asks for the 3rd through the 31st.
                val now = LocalDate.now(ZoneId.of("Europe/Amsterdam"))
                val response =
                    repository.load(
                        now.minusDays(7L),
                        now.plusDays(LOAD_DAYS_AHEAD),
                    )
                _state.value =
                    _state.value.copy(
                        initialLoading = false,
                        refreshing = false,
                        error = null,
                        items = response.items,
                        lastUpload = response.lastUpload,
                        coveredTo = response.coveredTo,
                        sharedCount = response.sharedCount,
                        classSharing = response.classSharing,
                    )
            } catch (e: ApiException) {
                _state.value =
                    _state.value.copy(
                        initialLoading = false,
                        refreshing = false,
                        error = if (_state.value.items.isEmpty()) e.message else null,
                        // Only surface a failed refresh as a notice when
                        // there *is* something on screen to be stale about;
                        // otherwise the full-screen error already says it.
                        notice = if (_state.value.items.isNotEmpty()) e.message else _state.value.notice,
                        noticeIsError = _state.value.items.isNotEmpty(),
                    )
            }
        }
    }

    /** Flip one entry's done-state: optimistic on screen, rolled back with
     *  a visible notice if the server says no. Serialised through
     *  [HomeworkUiState.saving] so two quick taps can't race.
     *  The flip is computed from the very object being toggled rather
     *  than re-read from the flow. */
    fun toggleDone(item: HomeworkItemDto) {
        // Saving is shared by every action, so a tap on any entry while any save is in flight is
        // dropped, not queued.
        if (_state.value.saving) return
        val target = !item.done
        // setItem also sets saving to true, which is what the check above relies on while the
        // request runs.
        setItem(item.id) { it.copy(done = target) }
        viewModelScope.launch {
            try {
                repository.setDone(item.id, target)
                _state.value = _state.value.copy(saving = false)
            } catch (e: ApiException) {
                // Snap back and say so, rather than leave the app silently
                // out of sync with the server.
                setItem(item.id) { it.copy(done = item.done) }
                _state.value = _state.value.copy(saving = false, notice = e.message, noticeIsError = true)
            }
        }
    }

    /** Flip one "mee te nemen" suggestion between confirmed and suggested,
     *  keyed by (date, name). Same optimistic/rollback discipline as
     *  [toggleDone]. */
    fun toggleBring(
        item: HomeworkItemDto,
        bring: HomeworkBringItemDto,
    ) {
        if (_state.value.saving) return
        // Bring items are matched by date, so an entry with a null or blank date can't be toggled.
        val date = item.date ?: return
        if (date.isBlank()) return
        // Any status other than "confirmed", including null, flips to "confirmed".
        val target = if (bring.status == "confirmed") "suggested" else "confirmed"
        updateBringStatus(date, bring.name, target)
        viewModelScope.launch {
            try {
                repository.confirmBringItem(date, bring.name, target)
                _state.value = _state.value.copy(saving = false)
            } catch (e: ApiException) {
                // Roll back to the status from before the tap, so the row
                // can't keep showing a state the server just refused.
                updateBringStatus(date, bring.name, bring.status ?: "suggested")
                // The rollback above falls back to "suggested" when the tapped row had no status.
                _state.value = _state.value.copy(saving = false, notice = e.message, noticeIsError = true)
            }
        }
    }

    /** Class-wide sharing switch: flip it at once on screen, snap back and
     *  say so if the server refuses — same discipline as [toggleDone]. */
    fun setSharing(enabled: Boolean) {
        val before = _state.value.classSharing ?: return
        if (!before.available || _state.value.saving) return
        // Unlike the other actions, this one sets saving itself because it doesn't go through
        // setItem.
        _state.value = _state.value.copy(classSharing = before.copy(enabled = enabled), saving = true)
        viewModelScope.launch {
            try {
                val result = repository.setShared(enabled)
                _state.value =
                    _state.value.copy(
                        saving = false,
                        classSharing = _state.value.classSharing?.copy(enabled = result.enabled),
                        notice =
                            if (result.enabled) {
                                "Je deelt je huiswerk met je klas."
                            } else {
                                "Delen met je klas staat uit."
                            },
                        noticeIsError = false,
                    )
            } catch (e: ApiException) {
                // Restores the snapshot taken before the tap.
                _state.value =
                    _state.value.copy(saving = false, classSharing = before, notice = e.message, noticeIsError = true)
            }
        }
    }

    /** Upload the picked appointment-list PDF, then reload; a failure becomes an error notice. */
    fun import(context: Context, uri: Uri) {
        if (_state.value.saving) return
        _state.value = _state.value.copy(saving = true)
        viewModelScope.launch {
            try {
                val pdf = withContext(Dispatchers.IO) { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }
                    ?: throw IOException()
                val message = repository.importPdf(pdf)
                _state.value = _state.value.copy(saving = false, notice = message, noticeIsError = false)
                load()
            } catch (e: ApiException) {
                _state.value = _state.value.copy(saving = false, notice = e.message, noticeIsError = true)
            } catch (e: IOException) {
                _state.value = _state.value.copy(saving = false, notice = "Het bestand kon niet worden gelezen.", noticeIsError = true)
            }
        }
    }

    fun dismissNotice() {
        _state.value = _state.value.copy(notice = null)
    }

    private fun setItem(
        id: Int,
        transform: (HomeworkItemDto) -> HomeworkItemDto,
    ) {
        val current = _state.value
        // Every entry with this id is transformed, not just the first.
        val updated = _state.value.items.map { i -> if (i.id == id) transform(i) else i }
        _state.value = current.copy(items = updated, saving = true)
    }

    /** Same optimistic-patch shape as [setItem], for bring-item status. */
    private fun updateBringStatus(
        date: String,
        name: String,
        status: String,
    ) {
        // Names are compared case-insensitively under Dutch rules. Every matching row on every
        // entry with that date gets the new status.
        val normalized = name.lowercase(Locale("nl"))
        val current = _state.value
        val updated =
            _state.value.items.map { item ->
                if (item.date != date) {
                    item
                } else {
                    item.copy(
                        bringItems =
                            item.bringItems.map { b ->
                                if (b.name.lowercase(Locale("nl")) != normalized) {
                                    b
                                } else {
                                    b.copy(status = status)
                                }
                            },
                    )
                }
            }
        _state.value = current.copy(items = updated, saving = true)
    }
}
