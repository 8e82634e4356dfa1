/*
 * Serializable holder for an optional crewId that defaults to null, so callers and decoded input
 * may omit it.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class CrewLeaveRequest(
    val crewId: String? = null
)
