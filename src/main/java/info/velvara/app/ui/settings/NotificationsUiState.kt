package info.velvara.app.ui.settings

import info.velvara.app.data.api.dto.UserDto

/**
 * UI-state voor Notificaties-instellingen.
 */
data class NotificationsUiState(
    val loading: Boolean = true,
    val user: UserDto? = null,
    /** OS-toestemming voor notificaties. */
    val permissionGranted: Boolean = false,
    val testing: Boolean = false,
    /** Categorie (roster, gaps, crew) → aan/uit. */
    val categories: Map<String, Boolean> = mapOf("roster" to true, "gaps" to true, "crew" to true),
    val bikePrikbordPush: Boolean = true,
    val notice: String? = null,
    val noticeIsError: Boolean = false,
    val recoveryNeeded: Boolean = false,
)
