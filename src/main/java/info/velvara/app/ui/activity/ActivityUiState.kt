/*
 * Holds what the activity screen shows: the loading and refreshing flags, an optional error
 * message, the fetched status and its event list.
 */
package info.velvara.app.ui.activity

import info.velvara.app.data.api.dto.ActivityEventDto
import info.velvara.app.data.api.dto.ActivityStatusResponse

data class ActivityUiState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val error: String? = null,
    val status: ActivityStatusResponse? = null,
    val events: List<ActivityEventDto> = emptyList(),
)
