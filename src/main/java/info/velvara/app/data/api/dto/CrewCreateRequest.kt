/*
 * Serializable holder for one required crewNaam string; with no default value, decoding fails when
 * the field is missing.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class CrewCreateRequest(
    val crewNaam: String
)
