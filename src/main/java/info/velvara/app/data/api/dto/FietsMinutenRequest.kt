package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/** Cycling time in minutes; 0 turns the departure notice off. */
@Serializable
data class FietsMinutenRequest(val minutes: Int)
