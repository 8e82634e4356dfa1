/*
 * Immutable state for a message board screen: posts, the viewer's email and crew, a lock flag with
 * message, sending progress, and error or notice text.
 */
package info.velvara.app.ui.prikbord

import info.velvara.app.data.api.dto.PrikbordPostDto

data class PrikbordUiState(
    val loading: Boolean = true,
    val posts: List<PrikbordPostDto> = emptyList(),
    val myEmail: String? = null,
    val crewId: String? = null,
    val locked: Boolean = false,
    val lockMessage: String? = null,
    val sending: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
    val noticeError: Boolean = false,
)
