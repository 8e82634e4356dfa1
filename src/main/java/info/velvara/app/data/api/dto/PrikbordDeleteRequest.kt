/*
 * Pairs a crew identifier with a post identifier in one kotlinx-serializable body.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class PrikbordDeleteRequest(
    val crewId: String,
    val postId: String
)
