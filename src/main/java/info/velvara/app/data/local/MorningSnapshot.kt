package info.velvara.app.data.local

import info.velvara.app.data.api.dto.BikeStatusResponse

import kotlinx.serialization.Serializable

/**
 * Fietsstatus met het tijdstip waarop die is opgehaald, voor offline gebruik.
 */
@Serializable
data class MorningSnapshot(
    val fetchedAt: Long = 0L,
    val status: BikeStatusResponse? = null,
)
