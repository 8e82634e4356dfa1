/*
 * Serializable change details; all six fields default to null, so keys absent from the input
 * decode without error.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class ChangeDetailsDto(
    val originalHour: Int? = null,
    val newHour: Int? = null,
    val subject: String? = null,
    val teacherCode: String? = null,
    val note: String? = null,
    val description: String? = null,
)
