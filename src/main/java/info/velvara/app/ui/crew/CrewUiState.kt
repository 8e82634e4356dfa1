package info.velvara.app.ui.crew

import info.velvara.app.data.api.dto.CrewMemberDto
import info.velvara.app.data.api.dto.CrewSummaryDto
import info.velvara.app.data.api.dto.UserDto

/**
 * `activeCrew` is de crew uit `crews` met id `activeCrewId`.
 */
data class CrewUiState(
    val loading: Boolean = true,
    val user: UserDto? = null,
    val crews: List<CrewSummaryDto> = emptyList(),
    val activeCrewId: String? = null,
    val members: List<CrewMemberDto> = emptyList(),
    val actionLoading: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
    val noticeError: Boolean = false,
    /** The new invite code after [CrewViewModel.rotateCode]. */
    val rotatedCode: String? = null,
    /** Size range for a new crew; null hides the size slider. */
    val settings: CrewSizeSettings? = null,
    val crewSize: Int = 0,
    /** True while a join request waits for the crew's answer. */
    val pendingJoin: Boolean = false,
) {
    /**
     * Null when activeCrewId is null or matches no crew in crews.
     */
    val activeCrew: CrewSummaryDto? get() = crews.firstOrNull { it.crewId == activeCrewId }
    /**
     * A missing crew or user reads as false, never null.
     */
    val isOwner get() = activeCrew?.isOwner == true
    val schoolVerified get() = user?.schoolVerified == true
}

data class CrewSizeSettings(val crewSizeMin: Int, val crewSizeMax: Int)
