package info.velvara.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import info.velvara.app.data.local.SettingsStore
import info.velvara.app.data.repo.AuthRepository
import info.velvara.app.domain.model.PaletteName
import info.velvara.app.domain.model.ThemeMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Backs the settings screen.
 *
 * Reactively mirrors the persisted user preferences from [SettingsStore] and
 * exposes setters that write through to the store. Also holds the locally cached
 * user and refreshes it through [AuthRepository] on open.
 */
class SettingsViewModel(
    private val settings: SettingsStore,
    private val auth: AuthRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(SettingsUiState())
    val state: StateFlow<SettingsUiState> = _state.asStateFlow()

    init {
        // Seed user from cache.
        _state.value = _state.value.copy(user = auth.cachedUser())

        // Mirror persisted preferences reactively.
        viewModelScope.launch {
            // Each update copies the current state and replaces only its own field, so preference
            // emissions and the user refresh don't overwrite each other.
            settings.preferences.collect { prefs ->
                _state.value = _state.value.copy(prefs = prefs)
            }
        }

        // Best-effort refresh of the user record.
        viewModelScope.launch {
            // Only a successful refresh replaces the user; otherwise the cached value stays.
            runCatching { auth.refreshMe() }.onSuccess { fresh ->
                _state.value = _state.value.copy(user = fresh)
            }
            // Failure is silently swallowed: cached user (or null) is used instead.
        }
    }

    fun setThemeMode(mode: ThemeMode) {
        // The state isn't set here; the new mode reaches the screen only when the store re-emits
        // through the collector above. If the write fails, the shown setting stays unchanged.
        viewModelScope.launch { runCatching { settings.setThemeMode(mode) } }
    }

    fun setPalette(palette: PaletteName) {
        viewModelScope.launch { runCatching { settings.setPalette(palette) } }
    }
}
