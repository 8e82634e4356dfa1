/*
 * Carries an optional statement and message, reading the JSON key no_statement into noStatement,
 * which is false when missing.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PublicStatementResponse(
    val statement: StatementDto? = null,
    @SerialName("no_statement")
    val noStatement: Boolean = false,
    val message: String? = null,
)
