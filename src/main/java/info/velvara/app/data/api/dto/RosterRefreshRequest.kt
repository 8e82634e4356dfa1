/*
 * Serializable request body carrying a platform string, with force defaulting to false when
 * omitted.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class RosterRefreshRequest(
    val platform: String,
    val force: Boolean = false,
)
