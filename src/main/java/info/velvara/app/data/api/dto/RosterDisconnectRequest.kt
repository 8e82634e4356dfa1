/*
 * Serializable body whose platform is optional and is null unless given.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class RosterDisconnectRequest(val platform: String? = null)
