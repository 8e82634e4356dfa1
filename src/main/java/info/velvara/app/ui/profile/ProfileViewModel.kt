/*
 * Keeps one ProfileUiState in a StateFlow, and every method replaces it with a copy. On creation
 * it shows the cached user at once, then load() refreshes the user and the school status from the
 * server. The setters only trim or clip input in memory. The save, fiets, test and avatar actions
 * each launch a coroutine guarded by its own busy flag. An ApiException from any of these actions
 * becomes an error notice instead of a crash.
 */
package info.velvara.app.ui.profile

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import info.velvara.app.data.api.ApiException
import info.velvara.app.data.api.dto.UserDto
import info.velvara.app.data.repo.AuthRepository
import info.velvara.app.data.repo.BikeRepository
import info.velvara.app.data.repo.UserRepository
import info.velvara.app.platform.widget.WidgetRefresh
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Your own profile — view/edit bio, klas, richting and interest tags, set the
 * avatar and check school verification. Bio, klas and activities are saved in
 * one call; the richting has its own call.
 */
class ProfileViewModel(
    private val auth: AuthRepository,
    private val users: UserRepository,
    private val bike: BikeRepository,
    private val appContext: Context,
) : ViewModel() {

    /**
     * Each change writes a whole new snapshot through copy(), so collectors never see a
     * half-applied update.
     */
    private val _state = MutableStateFlow(ProfileUiState())
    val state: StateFlow<ProfileUiState> = _state.asStateFlow()

    /**
     * The cached user is applied synchronously before load() launches, so the first frame already
     * has data when a cache exists.
     */
    init {
        // Show cached identity immediately, then refresh from the server.
        auth.cachedUser()?.let { applyUser(it) }
        load()
    }

    fun load() {
        viewModelScope.launch {
            // Only ApiException falls back to the cache. If neither the server nor the cache
            // yields a user, the fields stay as they were and only loading and the school values
            // change.
            val user = try {
                auth.refreshMe()
            } catch (e: ApiException) {
                auth.cachedUser() // fall back to the cached user
            }
            if (user != null) applyUser(user)
            // Any failure of the school call is swallowed. Server school values then win over the
            // user's own fields. For example, if the call fails and there is no user,
            // schoolVerified becomes false and schoolName null.
            val school = runCatching { users.schoolStatus() }.getOrNull()
            _state.value = _state.value.copy(
                loading = false,
                schoolVerified = school?.schoolVerified ?: (user?.schoolVerified == true),
                schoolName = school?.schoolName ?: user?.schoolName,
            )
        }
    }

    /**
     * Overwrites every editable field with server values, so unsaved edits are lost. The bio gets
     * the same 200-character clip as setBio.
     */
    private fun applyUser(user: UserDto) {
        val activities = parseActivities(user)
        _state.value = _state.value.copy(
            loading = false,
            user = user,
            bio = user.bio.orEmpty().take(200),
            klas = user.klas.orEmpty(),
            richting = user.richting.orEmpty(),
            activities = activities,
            fietsMinuten = user.fietsMinuten.toString(),
            schoolVerified = user.schoolVerified,
            schoolName = user.schoolName,
        )
    }

    /**
     * Over-long input is truncated rather than rejected: 200 characters for bio, 20 for klas, 40
     * for richting.
     */
    fun setBio(value: String) { _state.value = _state.value.copy(bio = value.take(200)) }
    fun setKlas(value: String) { _state.value = _state.value.copy(klas = value.take(20)) }
    fun setRichting(value: String) { _state.value = _state.value.copy(richting = value.take(40)) }

    /**
     * Keeps at most two digits, so "1a23" becomes "12". An older test result is cleared because it
     * may no longer match.
     */
    fun setFietsMinuten(value: String) {
        val digits = value.filter { it.isDigit() }.take(2)
        _state.value = _state.value.copy(fietsMinuten = digits, testResult = null)
    }

    /** Saves the fiets minutes (0 turns the feature off). */
    fun saveFietsMinuten() {
        // Ignores taps while a save is in flight, so requests are never duplicated.
        if (_state.value.savingFiets) return
        // An empty or whitespace-only field gives null here and shows the first notice.
        val minuten = _state.value.fietsMinuten.trim().toIntOrNull()
        if (minuten == null) {
            _state.value = _state.value.copy(notice = "Vul een geldig aantal minuten in (0 = uit).", noticeError = true)
            return
        }
        // Accepts 0 or 5 to 60. For example, "3" and "75" are rejected, while "0" and "45" pass.
        if (minuten != 0 && minuten !in 5..60) {
            _state.value = _state.value.copy(notice = "Kies 0 (uit) of 5–60 minuten.", noticeError = true)
            return
        }
        _state.value = _state.value.copy(savingFiets = true, notice = null)
        viewModelScope.launch {
            try {
                // The value the server reports back is used from here on, not the requested one.
                val set = bike.setFietsMinuten(minuten)
                // Keep the cached user coherent so the profile reflects the new value.
                val updated = (_state.value.user ?: auth.cachedUser())?.copy(fietsMinuten = set.fietsMinuten)
                if (updated != null) {
                    auth.updateCached(updated)
                    _state.value = _state.value.copy(user = updated)
                }
                _state.value = _state.value.copy(
                    fietsMinuten = set.fietsMinuten.toString(),
                    savingFiets = false,
                    notice = set.message ?: "Fietstijd opgeslagen.",
                    noticeError = false,
                )
                // Runs only after a successful save, forcing the widget to pick up the new
                // minutes.
                WidgetRefresh.requestRefresh(appContext, force = true)
            } catch (e: ApiException) {
                _state.value = _state.value.copy(savingFiets = false, notice = e.message, noticeError = true)
            }
        }
    }

    /** Requests a departure test and shows the result. */
    fun testDeparture() {
        // Guards against parallel test requests; the old result is cleared while waiting.
        if (_state.value.testingDeparture) return
        _state.value = _state.value.copy(testingDeparture = true, testResult = null)
        viewModelScope.launch {
            try {
                val test = bike.testDeparture()
                // " · " goes in front of a part only if text already exists. For example, a start
                // and minutes without a departure give "Eerste les X · N min fietsen". The
                // simulated note is appended with a leading space.
                val detail = buildString {
                    test.start?.let { append("Eerste les $it") }
                    test.departure?.let { append("${if (isEmpty()) "" else " · "}vertrek $it") }
                    test.travelMinutes?.let { append("${if (isEmpty()) "" else " · "}$it min fietsen") }
                    if (test.simulated) append(" (gesimuleerd, geen les vandaag)")
                }
                // The message and the detail go on separate lines. If both are missing or blank, a
                // default confirmation is shown.
                _state.value = _state.value.copy(
                    testingDeparture = false,
                    testResult = listOfNotNull(test.message, detail.takeIf { it.isNotBlank() })
                        .joinToString("\n")
                        .ifBlank { "Testmelding verstuurd." },
                    testError = false,
                )
            } catch (e: ApiException) {
                _state.value = _state.value.copy(testingDeparture = false, testResult = e.message, testError = true)
            }
        }
    }

    /**
     * add() returns false when the tag is already present, and the tag is then removed, so each
     * call toggles it.
     */
    fun toggleActivity(activity: String) {
        val current = _state.value.activities.toMutableSet()
        if (!current.add(activity)) current.remove(activity)
        _state.value = _state.value.copy(activities = current)
    }

    fun setCustomActivity(value: String) {
        _state.value = _state.value.copy(customActivity = value.take(30))
    }

    /**
     * Blank input is ignored and the field is left as is. A duplicate tag leaves the set unchanged
     * but still clears the field.
     */
    fun addCustomActivity() {
        val value = _state.value.customActivity.trim()
        if (value.isBlank()) return
        _state.value = _state.value.copy(
            activities = _state.value.activities + value,
            customActivity = "",
        )
    }

    /** Saves bio, klas and activities (one call) and richting (own call). */
    fun save() {
        // Ignores a second save while one is running.
        if (_state.value.saving) return
        _state.value = _state.value.copy(saving = true, notice = null)
        viewModelScope.launch {
            try {
                // A blank klas is sent as null, while a blank bio is sent as an empty string.
                users.updateProfile(
                    bio = _state.value.bio.trim(),
                    klas = _state.value.klas.trim().ifBlank { null },
                    favoriteActivities = _state.value.activities.toList(),
                )
                val richting = _state.value.richting.trim()
                // The separate richting call runs only when the value differs from the last server
                // user. It is skipped if updateProfile throws. If it fails after updateProfile
                // succeeded, the profile fields are already stored but an error is shown.
                if (richting != _state.value.user?.richting.orEmpty()) {
                    users.setRichting(richting)
                }
            } catch (e: ApiException) {
                _state.value = _state.value.copy(saving = false, notice = e.message, noticeError = true)
                return@launch
            }
            // A failed refresh is ignored, and the success notice is shown either way.
            runCatching { auth.refreshMe() }.onSuccess { applyUser(it) }
            _state.value = _state.value.copy(saving = false, notice = "Profiel bijgewerkt.", noticeError = false)
        }
    }

    /** Uploads a JPEG avatar. */
    fun uploadAvatar(jpeg: ByteArray) {
        // One avatar upload at a time.
        if (_state.value.uploading) return
        _state.value = _state.value.copy(uploading = true, notice = null)
        viewModelScope.launch {
            try {
                val response = users.updateAvatar(jpeg)
                // Reloads the user so the state has the server's view after the upload. A failure
                // here does not turn the upload into an error.
                runCatching { auth.refreshMe() }.onSuccess { applyUser(it) }
                _state.value = _state.value.copy(
                    uploading = false,
                    notice = response.message ?: "Avatar bijgewerkt.",
                    noticeError = false,
                )
            } catch (e: ApiException) {
                _state.value = _state.value.copy(uploading = false, notice = e.message, noticeError = true)
            }
        }
    }

    /**
     * Only the text is cleared, and noticeError keeps its last value.
     */
    fun dismissNotice() { _state.value = _state.value.copy(notice = null) }

    /**
     * Accepts a JSON array, a string holding an array such as "[\"a\", \"b\"]" (giving {a, b}), or
     * a single plain string. Non-primitive array elements are dropped, and any exception yields an
     * empty set.
     */
    private fun parseActivities(user: UserDto): Set<String> {
        val raw = user.favoriteActivities ?: return emptySet()
        if (raw is JsonNull) return emptySet()
        return runCatching {
            when (raw) {
                is JsonArray -> raw.mapNotNull { (it as? JsonPrimitive)?.content }.toSet()
                is JsonPrimitive -> {
                    val text = raw.content
                    if (text.startsWith("[")) {
                        text.trim('[', ']').split(",").map { it.trim().trim('"') }.filter { it.isNotBlank() }.toSet()
                    } else setOf(text)
                }
                else -> emptySet()
            }
        }.getOrElse { emptySet() }
    }
}
