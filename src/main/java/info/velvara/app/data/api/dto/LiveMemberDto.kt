/*
 * Models one member entry decoded from JSON.
 */
package info.velvara.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields default to null, so missing keys still decode; avatarUrl reads the avatar_url key.
 */
@Serializable
data class LiveMemberDto(
    val email: String? = null,
    val naam: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val status: String? = null,
    val lokaal: String? = null,
    val vak: String? = null,
)
