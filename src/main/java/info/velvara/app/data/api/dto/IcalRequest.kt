package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/** The iCal link a roster platform is connected with. */
@Serializable
data class IcalRequest(val url: String)
