package info.velvara.app.ui.profile

import info.velvara.app.data.api.dto.UserDto

/**
 * UI-state voor het profielscherm. Tekstvelden houden wat de gebruiker typt; [activities] zijn de
 * gekozen bezigheden. [notice] is de laatste melding, [noticeError] geeft aan of het een fout is.
 */
data class ProfileUiState(
    val loading: Boolean = true,
    val user: UserDto? = null,
    val bio: String = "",
    val klas: String = "",
    val richting: String = "",
    val activities: Set<String> = emptySet(),
    val customActivity: String = "",
    val fietsMinuten: String = "",
    val savingFiets: Boolean = false,
    val testingDeparture: Boolean = false,
    val testResult: String? = null,
    val testError: Boolean = false,
    val schoolVerified: Boolean = false,
    val schoolName: String? = null,
    val saving: Boolean = false,
    val uploading: Boolean = false,
    val notice: String? = null,
    val noticeError: Boolean = false,
)
