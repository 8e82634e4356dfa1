package info.velvara.app.ui.settings

import info.velvara.app.data.api.dto.UserDto
import info.velvara.app.domain.model.UserPreferences

/**
 * UI-state voor het instellingen-scherm.
 * [prefs] zijn de gebruikersvoorkeuren. [user] is de gebruiker, indien
 * bekend. [loading] geeft aan dat er nog geladen wordt.
 */
data class SettingsUiState(
    val prefs: UserPreferences = UserPreferences(),
    val user: UserDto? = null,
    val loading: Boolean = true,
)
