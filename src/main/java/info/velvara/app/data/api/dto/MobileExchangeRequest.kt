package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/** One-time code from the browser-login deep link. */
@Serializable
data class MobileExchangeRequest(val code: String)
