/*
 * Holds one immutable snapshot of the crew screen's data and flags. Its getters derive display
 * values from the stored fields, such as finding the active crew by id. They recompute on every
 * read, so a copy that changes crews or activeCrewId updates them all together.
 */
package info.velvara.app.ui.samen

import info.velvara.app.data.api.dto.BikeStatusResponse
import info.velvara.app.data.api.dto.ChatMessageDto
import info.velvara.app.data.api.dto.CrewMemberDto
import info.velvara.app.data.api.dto.CrewSummaryDto
import info.velvara.app.data.api.dto.DmContactDto
import info.velvara.app.data.api.dto.LiveMemberDto
import info.velvara.app.data.api.dto.PrikbordPostDto
import info.velvara.app.data.api.dto.UserDto
import info.velvara.app.ui.components.formatIsoTime

/**
 * The defaults describe a screen that is still loading with no data.
 */
data class SamenUiState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val fromCache: Boolean = false,
    val error: String? = null,
    val user: UserDto? = null,
    val crews: List<CrewSummaryDto> = emptyList(),
    val activeCrewId: String? = null,
    val members: List<CrewMemberDto> = emptyList(),
    val liveMembers: List<LiveMemberDto> = emptyList(),
    val bike: BikeStatusResponse? = null,
    val posts: List<PrikbordPostDto> = emptyList(),
    val contacts: List<DmContactDto> = emptyList(),
    val lastChat: ChatMessageDto? = null,
    val chatLocked: Boolean = false,
    val chatLockMessage: String? = null,
    val segment: Int = 0,
    val notice: String? = null,
    val noticeError: Boolean = false,
    val actionLoading: Boolean = false,
    val syncingBike: Boolean = false,
) {
    /**
     * Null when activeCrewId is null or no crew matches it.
     */
    val activeCrew: CrewSummaryDto? get() = crews.firstOrNull { it.crewId == activeCrewId }
    /**
     * Falls back to the id's text before its first '-', so "abc-123" gives "abc", and to "Crew"
     * when there is no id.
     */
    val crewLabel: String get() = activeCrew?.name ?: activeCrewId?.substringBefore('-') ?: "Crew"

    // Members whose live status means they are currently free
    val freeMembers: List<LiveMemberDto>
        get() = liveMembers.filter { it.status in setOf("VELVARA", "PAUZE", "VRIJ") }
    /**
     * A missing active crew counts as not owner.
     */
    val isOwner: Boolean get() = activeCrew?.isOwner == true
    /**
     * Null when posts is empty.
     */
    val lastPost: PrikbordPostDto? get() = posts.firstOrNull()
    val lastMessage: ChatMessageDto? get() = lastChat
    /**
     * Becomes an empty string whenever formatIsoTime returns null.
     */
    val syncTime: String get() = formatIsoTime(user?.scrapedAt).orEmpty()
}
