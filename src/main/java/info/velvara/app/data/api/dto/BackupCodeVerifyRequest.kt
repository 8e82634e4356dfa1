/*
 * Serializes one required string under the JSON key code.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class BackupCodeVerifyRequest(val code: String)
