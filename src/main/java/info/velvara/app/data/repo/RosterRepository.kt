/*
 * Wraps calls on VelvaraApi for a linked roster (connect via iCal URL, refresh, disconnect, state,
 * HTML upload, schedule status, iCal token), for class cancellation reports and for lesson-change
 * proposals. Every method runs its request inside safeApi and returns the response DTO. The
 * methods share no state beyond api, so they can be called in any order. Inputs are normalised
 * before the request DTOs are built: text is trimmed, blank optional strings become null and
 * boolean votes become "yes" or "no".
 */
package info.velvara.app.data.repo

import info.velvara.app.data.api.VelvaraApi
import info.velvara.app.data.api.dto.IcalRequest
import info.velvara.app.data.api.dto.IcalTokenResponse
import info.velvara.app.data.api.dto.LessonChangeActionResponse
import info.velvara.app.data.api.dto.LessonChangeSubmitRequest
import info.velvara.app.data.api.dto.LessonChangeVoteRequest
import info.velvara.app.data.api.dto.LesuitvalActionResponse
import info.velvara.app.data.api.dto.LesuitvalClassResponse
import info.velvara.app.data.api.dto.LesuitvalReportRequest
import info.velvara.app.data.api.dto.LesuitvalVoteRequest
import info.velvara.app.data.api.dto.ProposalsResponse
import info.velvara.app.data.api.dto.RosterConnectResponse
import info.velvara.app.data.api.dto.RosterDisconnectRequest
import info.velvara.app.data.api.dto.RosterRefreshRequest
import info.velvara.app.data.api.dto.RosterRefreshResponse
import info.velvara.app.data.api.dto.RosterStateDto
import info.velvara.app.data.api.dto.ScheduleStatusResponse
import info.velvara.app.data.api.dto.UploadHtmlResponse
import info.velvara.app.data.api.safeApi
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Aangekoppeld rooster via iCal + schedule-status/upload + LesUitval/LesWijziging. */
class RosterRepository(private val api: VelvaraApi) {

    suspend fun state(): RosterStateDto = safeApi { api.rosterState() }
    suspend fun connect(platform: String, icalUrl: String): RosterConnectResponse =
        safeApi { api.connectRoster(platform, IcalRequest(icalUrl.trim())) }
    /**
     * force defaults to false, so a plain refresh(platform) sends force = false.
     */
    suspend fun refresh(platform: String, force: Boolean = false): RosterRefreshResponse =
        safeApi { api.refreshRoster(RosterRefreshRequest(platform, force)) }
    suspend fun disconnect(platform: String): String =
        safeApi { api.disconnectRoster(RosterDisconnectRequest(platform)) }.message ?: "Koppeling verbroken."

    /** Multipart upload van de opgeslagen rooster-HTML. */
    suspend fun uploadHtml(html: ByteArray, fileName: String, email: String?): UploadHtmlResponse {
        // The HTML body is built outside safeApi; only the part assembly and the call run inside
        // it.
        val htmlBody = html.toRequestBody("text/html".toMediaType())
        return safeApi {
            val filePart = MultipartBody.Part.createFormData("htmlFile", fileName, htmlBody)
            // When email is null no email part is built and null is passed on to uploadHtml.
            val emailBody = email?.toRequestBody("text/plain".toMediaType())
            api.uploadHtml(filePart, emailBody)
        }
    }
    suspend fun status(): ScheduleStatusResponse = safeApi { api.scheduleStatus() }

    /** iCal-token ophalen of roteren. */
    suspend fun icalToken(): IcalTokenResponse = safeApi { api.icalToken() }
    suspend fun rotateIcalToken(): IcalTokenResponse = safeApi { api.rotateIcalToken() }

    // --- LesUitval ---

    suspend fun cancellations(): LesuitvalClassResponse = safeApi { api.classCancellations() }
    suspend fun reportCancellation(hour: Int, teacherCode: String?): LesuitvalActionResponse =
        safeApi { api.reportCancellation(LesuitvalReportRequest(hour, teacherCode?.takeIf { it.isNotBlank() })) }
    suspend fun voteCancellation(id: Int, yes: Boolean): LesuitvalActionResponse =
        safeApi { api.voteCancellation(LesuitvalVoteRequest(id, if (yes) "yes" else "no")) }

    // --- LesWijziging ---

    suspend fun proposals(): ProposalsResponse = safeApi { api.proposals() }
    suspend fun submitProposal(originalHour: Int, newHour: Int, subject: String, teacher: String?, note: String?): LessonChangeActionResponse =
        safeApi { api.submitProposal(LessonChangeSubmitRequest(originalHour, newHour, subject.trim(), teacher?.takeIf { it.isNotBlank() }, note?.takeIf { it.isNotBlank() })) }
    suspend fun voteProposal(id: Int, yes: Boolean): LessonChangeActionResponse =
        safeApi { api.voteProposal(LessonChangeVoteRequest(id, if (yes) "yes" else "no")) }
}
