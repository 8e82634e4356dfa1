package info.velvara.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * School and onboarding state of an account. Every field is optional and
 * falls back to `false` or `null` when missing.
 */
@Serializable
data class SchoolStatusResponse(
    @SerialName("school_verified") val schoolVerified: Boolean = false,
    @SerialName("school_id") val schoolId: String? = null,
    @SerialName("school_name") val schoolName: String? = null,
    @SerialName("school_domain") val schoolDomain: String? = null,
    @SerialName("school_pending") val schoolPending: Boolean = false,
    @SerialName("needs_onboarding") val needsOnboarding: Boolean = false,
    @SerialName("account_domain") val accountDomain: String? = null,
)
