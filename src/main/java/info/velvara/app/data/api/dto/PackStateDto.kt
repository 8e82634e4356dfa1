package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/**
 * De app-volledige systeemstaat: config + voortgang.
 */
@Serializable
data class PackStateDto(
    val version: Int = 1,
    val updatedAt: Long = 0L,
    val config: Map<String, List<String>> = emptyMap(),
    val configDays: Map<String, Map<String, List<String>>> = emptyMap(),
    val progress: PackProgressDto? = null,
)
