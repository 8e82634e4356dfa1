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
) {
    val alarmEnabled: Boolean get() = prefs.alarmEnabled
    /** School en klas van de gebruiker, of een algemene tekst zolang die onbekend zijn. */
    val schoolTypeLabel: String
        get() = listOfNotNull(user?.schoolName, user?.klas).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { "Je gegevens" }
}
