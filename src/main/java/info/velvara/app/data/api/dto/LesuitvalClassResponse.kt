/*
 * Decoded class reply; missing keys give an empty cancellations list and null klas.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class LesuitvalClassResponse(
    val cancellations: List<CancellationDto> = emptyList(),
    val klas: String? = null,
)
