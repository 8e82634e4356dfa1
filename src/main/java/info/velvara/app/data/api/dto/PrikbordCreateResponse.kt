/*
 * Reply holding an optional message and post; absent fields decode as null.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class PrikbordCreateResponse(
    val message: String? = null,
    val post: PrikbordPostDto? = null,
)
