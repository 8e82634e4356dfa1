/*
 * Serializable body that carries exactly one required, non-null token string.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class PushUnregisterRequest(val token: String)
