/*
 * Immutable snapshot of the roster UI state; the defaults describe a first load, with no roster
 * yet and no messages.
 */
package info.velvara.app.ui.roster

import info.velvara.app.data.api.dto.RosterStateDto

data class RosterUiState(
    val loading: Boolean = true,
    val roster: RosterStateDto? = null,
    val url: String = "",
    val connecting: Boolean = false,
    val refreshing: Boolean = false,
    val uploading: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
    val isError: Boolean = false,
)
