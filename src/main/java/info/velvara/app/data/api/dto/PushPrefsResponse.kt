package info.velvara.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Effectieve categorie-map zoals de server die teruggeeft.
 *
 * De response-key heet `push_categories`.
 * @param pushCategories the server's effective category map.
 *  Nullable + default null so missing keys never throw.
 */
@Serializable
data class PushPrefsResponse(
    val message: String? = null,
    @SerialName("push_categories") val pushCategories: Map<String, Boolean>? = null,
)
