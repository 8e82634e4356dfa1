/*
 * Decodes a departure test reply with kotlinx.serialization; each field has a default, so missing
 * keys still decode.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class DepartureTestResponse(
    val message: String? = null,
    val simulated: Boolean = false,
    val start: String? = null,
    val departure: String? = null,
    val travelMinutes: Int? = null,
)
