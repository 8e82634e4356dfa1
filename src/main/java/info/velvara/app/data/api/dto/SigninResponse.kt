/*
 * Sign-in reply model; message and user decode to null when absent from JSON.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class SigninResponse(
    val message: String? = null,
    val user: UserDto? = null,
)
