/*
 * Exposes the activity status and event list as suspend functions, each routing its single API
 * call through safeApi.
 */
package info.velvara.app.data.repo

import info.velvara.app.data.api.VelvaraApi
import info.velvara.app.data.api.dto.ActivityListResponse
import info.velvara.app.data.api.dto.ActivityStatusResponse
import info.velvara.app.data.api.safeApi

class ActivityRepository(private val api: VelvaraApi) {
    suspend fun status(): ActivityStatusResponse = safeApi { api.activityStatus() }
    /**
     * Limit defaults to 30 when callers omit it.
     */
    suspend fun events(limit: Int = 30): ActivityListResponse = safeApi { api.activity(limit) }
}
