/*
 * Top-level reply holding member entries.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/**
 * A missing members key decodes as an empty list.
 */
@Serializable
data class LiveStatusResponse(
    val members: List<LiveMemberDto> = emptyList(),
)
