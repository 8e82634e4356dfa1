/*
 * Serializable class-sharing status where every field has a default, so absent keys decode as
 * false or null.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class ClassSharingDto(
    val available: Boolean = false,
    val enabled: Boolean = false,
    val klas: String? = null,
    val school: String? = null,
    val reason: String? = null
)
