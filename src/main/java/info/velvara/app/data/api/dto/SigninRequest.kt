/*
 * Pairs an email with a password in one serializable object.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails when either is missing.
 */
@Serializable
data class SigninRequest(
    val email: String,
    val password: String,
)
