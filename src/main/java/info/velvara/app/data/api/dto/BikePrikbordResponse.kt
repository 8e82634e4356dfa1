package info.velvara.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Whether bike friends' prikbord posts now send a push. */
@Serializable
data class BikePrikbordResponse(
    val message: String? = null,
    @SerialName("bike_prikbord_push") val bikePrikbordPush: Boolean = false,
)
