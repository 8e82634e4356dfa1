package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/** Whether homework is now shared with the class. */
@Serializable
data class HomeworkShareResponse(val enabled: Boolean = false)
