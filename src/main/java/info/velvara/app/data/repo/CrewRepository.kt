/*
 * Gives crew operations one suspend method per VelvaraApi endpoint, running each call through
 * safeApi. Apart from the api reference, no state is kept, so the methods need no call order.
 * Typed inputs go into request objects; some string arguments are trimmed first and others are
 * sent as given.
 */
package info.velvara.app.data.repo

import info.velvara.app.data.api.VelvaraApi
import info.velvara.app.data.api.dto.CrewCreateRequest
import info.velvara.app.data.api.dto.CrewInviteRequest
import info.velvara.app.data.api.dto.CrewJoinRequest
import info.velvara.app.data.api.dto.CrewLeaveRequest
import info.velvara.app.data.api.dto.CrewMembersResponse
import info.velvara.app.data.api.dto.CrewMineResponse
import info.velvara.app.data.api.dto.CrewMutationResponse
import info.velvara.app.data.api.dto.CrewRenameRequest
import info.velvara.app.data.api.dto.LiveStatusResponse
import info.velvara.app.data.api.safeApi

class CrewRepository(private val api: VelvaraApi) {
    suspend fun mine(): CrewMineResponse = safeApi { api.crewMine() }
    suspend fun members(crewId: String): CrewMembersResponse = safeApi { api.crewMembers(crewId) }
    suspend fun liveStatus(crewId: String): LiveStatusResponse = safeApi { api.crewLiveStatus(crewId) }
    suspend fun create(name: String): CrewMutationResponse = safeApi { api.crewCreate(CrewCreateRequest(name.trim())) }
    suspend fun join(crewId: String): CrewMutationResponse = safeApi { api.crewJoin(CrewJoinRequest(crewId.trim())) }
    /**
     * Sends the same request type as join, so a switch and a join carry the same trimmed id.
     */
    suspend fun switch(crewId: String): CrewMutationResponse = safeApi { api.crewSwitch(CrewJoinRequest(crewId.trim())) }
    /**
     * Only the name is trimmed here; the crewId is sent as given, unlike in join and switch.
     */
    suspend fun rename(crewId: String, name: String): CrewMutationResponse =
        safeApi { api.crewRename(CrewRenameRequest(crewId, name.trim())) }
    suspend fun leave(crewId: String): CrewMutationResponse = safeApi { api.crewLeave(CrewLeaveRequest(crewId)) }

    /** Nodigt een e-mailadres uit; geeft de servermelding of een standaardtekst terug. */
    suspend fun invite(email: String): String {
        // Only the response's message is used; the rest of the response is dropped.
        val r = safeApi { api.crewInvite(CrewInviteRequest(email.trim())) }
        return r.message ?: "Uitnodiging verstuurd."
    }

    /**
     * Reuses the leave request type, so the crewId goes out untrimmed.
     */
    suspend fun rotateCode(crewId: String): CrewMutationResponse = safeApi { api.crewRotateCode(CrewLeaveRequest(crewId)) }
    /**
     * The code is trimmed and wrapped in the request type that join and switch send.
     */
    suspend fun cancelJoin(code: String): CrewMutationResponse = safeApi { api.crewJoinCancel(CrewJoinRequest(code.trim())) }
}
