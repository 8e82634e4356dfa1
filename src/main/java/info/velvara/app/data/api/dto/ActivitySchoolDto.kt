/*
 * Carries school details decoded from JSON through kotlinx.serialization.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/**
 * Absent fields decode as unverified, with name and klas null.
 */
@Serializable
data class ActivitySchoolDto(
    val verified: Boolean = false,
    val name: String? = null,
    val klas: String? = null,
)
