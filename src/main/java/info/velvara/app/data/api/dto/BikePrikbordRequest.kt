/*
 * Serializable payload with one required enabled flag; with no default value, decoding fails when
 * that field is missing.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class BikePrikbordRequest(val enabled: Boolean)
