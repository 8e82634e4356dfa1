/*
 * Serializable record of four strings; any field missing from the input decodes as an empty
 * string.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class ActivityOpenDto(
    val kind: String = "",
    val label: String = "",
    val hint: String = "",
    val action: String = "",
)
