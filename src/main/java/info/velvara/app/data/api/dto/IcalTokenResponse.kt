package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/** The personal iCal feed link over https and webcal. */
@Serializable
data class IcalTokenResponse(
    val url: String? = null,
    val webcal: String? = null,
)
