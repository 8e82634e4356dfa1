/*
 * Wraps the bike endpoints of VelvaraApi, running every call through safeApi. Only status() writes
 * to JsonCache: it stores the bike status and a timestamped morning snapshot, which cached() later
 * reads back without a network call. The other methods return the server response, or a single
 * field of it.
 */
package info.velvara.app.data.repo

import info.velvara.app.data.api.VelvaraApi
import info.velvara.app.data.api.dto.BikeInviteRequest
import info.velvara.app.data.api.dto.BikeInviteResponse
import info.velvara.app.data.api.dto.BikeInvitesResponse
import info.velvara.app.data.api.dto.BikePrikbordRequest
import info.velvara.app.data.api.dto.BikeStatusResponse
import info.velvara.app.data.api.dto.BikeSyncRequest
import info.velvara.app.data.api.dto.BikeSyncResponse
import info.velvara.app.data.api.dto.BikeUnlinkRequest
import info.velvara.app.data.api.dto.DepartureTestResponse
import info.velvara.app.data.api.dto.FietsForecastRequest
import info.velvara.app.data.api.dto.FietsMinutenRequest
import info.velvara.app.data.api.dto.FietsMinutenResponse
import info.velvara.app.data.api.safeApi
import info.velvara.app.data.local.JsonCache
import info.velvara.app.data.local.MorningSnapshot

class BikeRepository(
    private val api: VelvaraApi,
    private val cache: JsonCache,
) {
    /**
     * Both saves sit in also, so they run only after safeApi returns; if it throws, the earlier
     * cached status stays in place.
     */
    suspend fun status(): BikeStatusResponse =
        safeApi { api.bikeStatus() }.also {
            cache.saveBike(it)
            // The snapshot is stamped with device wall-clock milliseconds taken at save time.
            cache.saveMorning(MorningSnapshot(System.currentTimeMillis(), it))
        }

    fun cached(): BikeStatusResponse? = cache.loadBike()

    /** Stuurt een fietsuitnodiging naar het (getrimde) e-mailadres. */
    suspend fun invite(email: String): BikeInviteResponse =
        safeApi { api.bikeInvite(BikeInviteRequest(email.trim())) }

    suspend fun invites(): BikeInvitesResponse =
        safeApi { api.bikeInvites() }

    /** Ontkoppel een fietsvriend; valt terug op een standaardmelding als de server geen bericht geeft. */
    suspend fun unlink(email: String): String =
        safeApi { api.bikeUnlink(BikeUnlinkRequest(email)) }.message ?: "Fietsvriend ontkoppeld."

    /**
     * Returns the flag as the server reports it, not the value that was requested.
     */
    suspend fun setForecast(enabled: Boolean): Boolean =
        safeApi { api.setBikeForecast(FietsForecastRequest(enabled)) }.enabled

    /**
     * Unlike the toggles, this returns the whole response.
     */
    suspend fun setFietsMinuten(minutes: Int): FietsMinutenResponse =
        safeApi { api.setFietsMinuten(FietsMinutenRequest(minutes)) }

    suspend fun setPrikbordPush(enabled: Boolean): Boolean =
        safeApi { api.setBikePrikbord(BikePrikbordRequest(enabled)) }.bikePrikbordPush

    /**
     * Both sync and testDeparture send a BikeSyncRequest built with its default arguments.
     */
    suspend fun sync(): BikeSyncResponse =
        safeApi { api.bikeSync(BikeSyncRequest()) }

    suspend fun testDeparture(): DepartureTestResponse =
        safeApi { api.testDeparture(BikeSyncRequest()) }
}
