/*
 * Serializes one string under the JSON key avatarBase64, with no snake_case renaming.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class AvatarRequest(val avatarBase64: String)
