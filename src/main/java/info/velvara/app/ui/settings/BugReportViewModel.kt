/*
 * Holds the bug-report form as one StateFlow, with name and email filled once from the cached
 * user. The setters trim text to a maximum length and check the screenshot's size, and they put
 * any notice into the same state. submit checks a snapshot of the form, sets sending, and sends
 * the snapshot through UserRepository on viewModelScope. The server's message or the
 * ApiException's message then comes back as a notice.
 */
package info.velvara.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import info.velvara.app.data.api.ApiException
import info.velvara.app.data.repo.AuthRepository
import info.velvara.app.data.repo.UserRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Verstuurt een bugrapport van de gebruiker. Omschrijving is verplicht,
 * naam/e-mail zijn vooraf ingevuld vanuit de sessie maar aanpasbaar. De
 * screenshot wordt als ByteArray aangeleverd en bij de repository afgezet.
 */
class BugReportViewModel(
    private val users: UserRepository,
    private val auth: AuthRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(
        BugReportUiState(
            name = auth.cachedUser()?.naam.orEmpty(),
            email = auth.cachedUser()?.email.orEmpty(),
        ),
    )
    val state: StateFlow<BugReportUiState> = _state.asStateFlow()

    /**
     * take cuts the text to its first 4000 characters, so longer input is shortened without any
     * error.
     */
    fun setDescription(value: String) { _state.value = _state.value.copy(description = value.take(4000)) }
    fun setName(value: String) { _state.value = _state.value.copy(name = value.take(80)) }
    fun setEmail(value: String) { _state.value = _state.value.copy(email = value.take(120)) }

    fun setScreenshot(bytes: ByteArray?): Boolean {
        // The limit is 2,097,152 bytes, so a 2,097,153-byte image is refused, the earlier
        // screenshot is kept and false is returned. Null is allowed and clears the screenshot.
        if (bytes != null && bytes.size > MAX_SCREENSHOT_BYTES) {
            _state.value = _state.value.copy(
                notice = "De screenshot is groter dan 2 MB. Kies een kleinere afbeelding.",
                noticeError = true,
            )
            return false
        }
        _state.value = _state.value.copy(screenshot = bytes)
        return true
    }

    fun submit() {
        val s = _state.value
        if (s.sending) return
        // Only the trimmed text counts, so "  crash  " has length 5 and is refused.
        if (s.description.trim().length < MIN_CHARS) {
            _state.value = s.copy(notice = "Beschrijf je probleem in minimaal $MIN_CHARS tekens.", noticeError = true)
            return
        }
        // sending is set before launch, so any further submit returns early until the request
        // ends.
        _state.value = s.copy(sending = true, notice = null)
        viewModelScope.launch {
            try {
                val msg = users.bugReport(
                    description = s.description.trim(),
                    name = s.name.trim().ifBlank { null },
                    email = s.email.trim().ifBlank { null },
                    screenshot = s.screenshot,
                    screenshotName = "screenshot.jpg",
                    screenshotMime = "image/jpeg",
                )
                // This copies the current state, not s, so name and email edits made while sending
                // are kept.
                _state.value = _state.value.copy(
                    sending = false,
                    description = "",
                    screenshot = null,
                    notice = msg,
                    noticeError = false,
                )
            } catch (e: ApiException) {
                _state.value = _state.value.copy(sending = false, notice = e.message, noticeError = true)
            }
        }
    }

    fun dismissNotice() { _state.value = _state.value.copy(notice = null) }

    private companion object {
        const val MAX_SCREENSHOT_BYTES = 2 * 1024 * 1024
        const val MIN_CHARS = 10
    }
}
