package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/** Request-body met de pack-staat. */
@Serializable
data class PackStateRequest(val state: PackStateDto)
