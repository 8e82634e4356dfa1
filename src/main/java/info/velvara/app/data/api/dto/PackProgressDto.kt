/*
 * Holds decoded progress data in which every field has a default, so a JSON object missing any
 * keys still decodes.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class PackProgressDto(
    val date: String = "",
    val index: Int = 0,
    val completed: Boolean = false,
    val checks: Map<String, List<String>> = emptyMap(),
    val updatedAt: Long = 0,
)
