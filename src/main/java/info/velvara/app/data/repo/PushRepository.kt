/*
 * Sends the user's three push category choices to the API and calls its dismissPushRecovery
 * endpoint, both through safeApi.
 */
package info.velvara.app.data.repo

import info.velvara.app.data.api.VelvaraApi
import info.velvara.app.data.api.dto.PushPrefsRequest
import info.velvara.app.data.api.safeApi

class PushRepository(
    private val api: VelvaraApi,
) {
    suspend fun savePrefs(roster: Boolean, gaps: Boolean, crew: Boolean): Map<String, Boolean> {
        val r = safeApi {
            api.pushPrefs(PushPrefsRequest(roster = roster, gaps = gaps, crew = crew))
        }
        // The server's pushCategories map wins when present. Otherwise the requested flags are
        // echoed back under the keys roster, gaps and crew.
        r.pushCategories?.let { return it }
        return mapOf("roster" to roster, "gaps" to gaps, "crew" to crew)
    }

    suspend fun dismissRecovery() {
        safeApi { api.dismissPushRecovery() }
    }
}
