/*
 * Kotlinx-serializable payload pairing a categorized statement with a true-or-false flag and its
 * explanation; every field is required.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class FeitOfFabelSubmitRequest(
    val category: String,
    val statement: String,
    val isFact: Boolean,
    val explanation: String,
)
