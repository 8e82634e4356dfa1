package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/** Reply of `GET api/ical/token`: the personal feed link over https and webcal. */
@Serializable
data class IcalEnvelope(
    val url: String? = null,
    val webcal: String? = null,
)
