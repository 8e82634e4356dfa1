package info.velvara.app.ui.chat

import info.velvara.app.data.api.dto.DmContactDto

// ── Lijst van DM-gesprekken ──────────────────────────────────────────────────

data class DmListUiState(
    val loading: Boolean = true,
    val contacts: List<DmContactDto> = emptyList(),
    val error: String? = null,
    /** E-mailadres in het tekstveld voor een nieuw gesprek. */
    val newEmail: String = "",
)
