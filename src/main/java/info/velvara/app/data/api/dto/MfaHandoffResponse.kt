package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/** URL (absolute or site-relative) that continues the MFA step in the browser. */
@Serializable
data class MfaHandoffResponse(val url: String? = null)
