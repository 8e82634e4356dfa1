/*
 * Backs the notification settings screen by keeping one immutable NotificationsUiState in a
 * StateFlow and replacing it with copy on every change. On creation it shows the cached user at
 * once, then refreshes from the server. The setters persist through the user, push or bike
 * repositories in viewModelScope coroutines. Category and bike changes show the new value first,
 * then adopt the server's answer or roll back with an error notice. The permission flag is only
 * re-read in load and refreshPermission, so a grant made elsewhere shows up only after one of them
 * runs.
 */
package info.velvara.app.ui.settings

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import info.velvara.app.data.api.ApiException
import info.velvara.app.data.api.dto.UserDto
import info.velvara.app.data.repo.AuthRepository
import info.velvara.app.data.repo.BikeRepository
import info.velvara.app.data.repo.PushRepository
import info.velvara.app.data.repo.UserRepository
import info.velvara.app.platform.push.NotificationHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class NotificationsViewModel(
    private val appContext: Application,
    private val auth: AuthRepository,
    private val users: UserRepository,
    private val push: PushRepository,
    private val bike: BikeRepository,
) : ViewModel() {

    /**
     * Only this class writes the state; the UI gets the read-only view below, and every update
     * copies the current value so unrelated fields survive.
     */
    private val _state = MutableStateFlow(NotificationsUiState())
    val state: StateFlow<NotificationsUiState> = _state.asStateFlow()

    init {
        // Seed the screen from the cached user, then refresh against the server.
        auth.cachedUser()?.let(::applyUser)
        // The cached user fills the screen synchronously; load then replaces it asynchronously
        // with the server copy.
        load()
    }

    fun load() {
        viewModelScope.launch {
            // Only ApiException falls back to the cache; any other exception from refreshMe
            // escapes this coroutine.
            val me = try {
                auth.refreshMe()
            } catch (_: ApiException) {
                // Offline: fall back to the cached user.
                auth.cachedUser()
            }
            // With no server answer and no cache, the user fields stay as they were, but loading
            // still ends and the permission flag is still refreshed.
            if (me != null) applyUser(me)
            // This write overrides the recoveryNeeded set by applyUser, and a null user yields
            // false.
            _state.value = _state.value.copy(
                loading = false,
                permissionGranted = hasPermission(),
                recoveryNeeded = me?.pushRecoveryNeeded == true,
            )
        }
    }

    /**
     * Replaces only the server-derived fields; loading, permission, notice and testing are left
     * untouched.
     */
    private fun applyUser(me: UserDto) {
        _state.value = _state.value.copy(
            user = me,
            // Missing `pushCategories` means all categories are on.
            categories = me.pushCategories
                ?: mapOf("roster" to true, "gaps" to true, "crew" to true),
            bikePrikbordPush = me.bikePrikbordPush,
            recoveryNeeded = me.pushRecoveryNeeded,
        )
    }

    fun refreshPermission() {
        _state.value = _state.value.copy(permissionGranted = hasPermission())
    }

    /** Master switch, saved to the user's profile. */
    fun setMaster(enabled: Boolean) {
        viewModelScope.launch {
            try {
                // No optimistic update here: the switch changes only through the refreshed user.
                users.updateProfile(pushNotificationsEnabled = enabled)
                // Reflect the new value locally.
                runCatching { auth.refreshMe() }.onSuccess { applyUser(it) }
                _state.value = _state.value.copy(
                    notice = if (enabled) "Meldingen staan aan." else "Meldingen staan uit.",
                    noticeIsError = false,
                )
            } catch (e: ApiException) {
                _state.value = _state.value.copy(
                    notice = e.message,
                    noticeIsError = true,
                )
            }
        }
    }

    /** Saves the three category checkboxes in one call. */
    fun setCategory(key: String, enabled: Boolean) {
        // A key absent from the map counts as on, matching the default in applyUser.
        val before = _state.value.categories[key] ?: true
        // For example, with all three on, setCategory("gaps", false) yields roster=true,
        // gaps=false, crew=true, and savePrefs receives exactly that triple.
        val updated = _state.value.categories.toMutableMap().apply { put(key, enabled) }
        // Optimistic UI, then persist the whole triple.
        _state.value = _state.value.copy(categories = updated)
        viewModelScope.launch {
            try {
                val saved = push.savePrefs(
                    roster = updated["roster"] ?: true,
                    gaps = updated["gaps"] ?: true,
                    crew = updated["crew"] ?: true,
                )
                runCatching { auth.refreshMe() }
                // The map returned by savePrefs replaces the optimistic one, so the server has the
                // last word on all three keys.
                _state.value = _state.value.copy(categories = saved, notice = "Voorkeur opgeslagen.", noticeIsError = false)
            } catch (e: ApiException) {
                // Only the changed key is restored, on the current map, so other keys changed in
                // the meantime are kept.
                _state.value = _state.value.copy(
                    categories = _state.value.categories.toMutableMap().apply { put(key, before) },
                    notice = e.message,
                    noticeIsError = true,
                )
            }
        }
    }

    /**
     * Bike prikbord push, saved via the bike repository.
     * The value returned by the server replaces the optimistic one; on failure the
     * previous value is restored.
     */
    fun setBikePrikbord(enabled: Boolean) {
        // Captured before the optimistic write so a failure can restore it.
        val before = _state.value.bikePrikbordPush
        _state.value = _state.value.copy(bikePrikbordPush = enabled) // optimistic
        viewModelScope.launch {
            try {
                val actual = bike.setPrikbordPush(enabled)
                // Uses the in-memory user first, then the cache; if both are null only the flag
                // below is updated.
                val cached = _state.value.user ?: auth.cachedUser()
                if (cached != null) {
                    val updated = cached.copy(bikePrikbordPush = actual)
                    // Writing the cache keeps a later cachedUser seed or offline fallback in step
                    // with the server's value.
                    auth.updateCached(updated)
                    _state.value = _state.value.copy(user = updated)
                }
                _state.value = _state.value.copy(
                    bikePrikbordPush = actual,
                    notice = if (actual) "Prikbordseintje van fietsmaatjes staat aan."
                    else "Prikbordseintje van fietsmaatjes staat uit.",
                    noticeIsError = false,
                )
            } catch (e: ApiException) {
                _state.value = _state.value.copy(
                    bikePrikbordPush = before,
                    notice = e.message,
                    noticeIsError = true,
                )
            }
        }
    }

    /** "Stuur testmelding": requires permission + push enabled. */
    fun test() {
        // The whole method runs synchronously, so testing is set and cleared within one call.
        if (_state.value.testing) return
        if (!hasPermission()) {
            _state.value = _state.value.copy(
                notice = "Sta eerst meldingen toe op dit apparaat.",
                noticeIsError = true,
            )
            return
        }
        val me = _state.value.user
        // A missing user is treated the same as push switched off.
        if (me == null || !me.pushNotificationsEnabled) {
            _state.value = _state.value.copy(
                notice = "Zet meldingen eerst aan.",
                noticeIsError = true,
            )
            return
        }
        _state.value = _state.value.copy(testing = true, notice = null)
        // Posts a local notification on this device.
        NotificationHelper.show(
            appContext,
            title = "Testmelding Velvara",
            body = "Als je dit ziet, werken de meldingen op dit apparaat. Tot het volgende velvara!",
            path = "/dashboard",
            category = "test",
            tag = "test-${System.currentTimeMillis()}",
        )
        _state.value = _state.value.copy(
            testing = false,
            notice = "Testmelding verstuurd. Kijk in je meldingen.",
            noticeIsError = false,
        )
    }

    /** "Meldingen opnieuw aanzetten": clear the server-side recovery flag. */
    fun enablePushAgain() {
        viewModelScope.launch {
            // On success the screen reloads what the server now has (push on again). A failure keeps
            // the banner, as the server flag stays set, and says why.
            val failure = runCatching { push.dismissRecovery() }.onSuccess { load() }.exceptionOrNull()
            // The banner flag follows the result locally too.
            _state.value = _state.value.copy(
                recoveryNeeded = failure != null,
                notice = failure?.message ?: "Meldingen opnieuw aangezet.",
                noticeIsError = failure != null,
            )
        }
    }

    fun dismissNotice() {
        // noticeIsError is left as it was; it only matters while a notice is shown.
        _state.value = _state.value.copy(notice = null)
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from Android 13 (API 33) onward; older
     * versions report true.
     */
    private fun hasPermission(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        } else true
}
