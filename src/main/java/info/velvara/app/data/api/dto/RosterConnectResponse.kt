/*
 * Serializable response; a missing message key decodes to the null default.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class RosterConnectResponse(val message: String? = null)
