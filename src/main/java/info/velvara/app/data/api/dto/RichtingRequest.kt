/*
 * Serializable body with one required richting string and no defaults.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class RichtingRequest(val richting: String)
