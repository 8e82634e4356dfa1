/*
 * Wraps an optional pack state; a missing JSON field leaves state null.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class PackStateResponse(
    val state: PackStateDto? = null,
)
