/*
 * Request body sending text for one crew; both fields must be present when decoding.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PrikbordCreateRequest(
    @SerialName("crewId")
    val crewId: String,
    val text: String,
)
