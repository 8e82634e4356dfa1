/*
 * Declares the app's calls to the Velvara backend as one Retrofit interface of suspend functions,
 * which Retrofit turns into HTTP requests at runtime from the annotations. No path has a leading
 * slash, so each one resolves beneath the base URL the Retrofit instance is built with. Any @Body
 * object is serialized by the converter that instance registers, and the reply is decoded into the
 * declared DTO. Each method that returns a DTO throws on a non-2xx status; only logout returns the
 * raw Response and leaves the status to the caller. The interface holds no state, and the code
 * shown needs no particular call order.
 */
package info.velvara.app.data.api

import info.velvara.app.data.api.dto.AccountDeleteRequest
import info.velvara.app.data.api.dto.ActivityListResponse
import info.velvara.app.data.api.dto.ActivityStatusResponse
import info.velvara.app.data.api.dto.AuthConfigResponse
import info.velvara.app.data.api.dto.AvatarRequest
import info.velvara.app.data.api.dto.AvatarResponse
import info.velvara.app.data.api.dto.BackupCodeVerifyRequest
import info.velvara.app.data.api.dto.BikeInviteRequest
import info.velvara.app.data.api.dto.BikeInviteResponse
import info.velvara.app.data.api.dto.BikeInvitesResponse
import info.velvara.app.data.api.dto.BikePrikbordRequest
import info.velvara.app.data.api.dto.BikePrikbordResponse
import info.velvara.app.data.api.dto.BikeStatusResponse
import info.velvara.app.data.api.dto.BikeSyncRequest
import info.velvara.app.data.api.dto.BikeSyncResponse
import info.velvara.app.data.api.dto.BikeUnlinkRequest
import info.velvara.app.data.api.dto.CooldownResponse
import info.velvara.app.data.api.dto.CrewCreateRequest
import info.velvara.app.data.api.dto.CrewInviteRequest
import info.velvara.app.data.api.dto.CrewJoinRequest
import info.velvara.app.data.api.dto.CrewLeaveRequest
import info.velvara.app.data.api.dto.CrewMembersResponse
import info.velvara.app.data.api.dto.CrewMineResponse
import info.velvara.app.data.api.dto.CrewMutationResponse
import info.velvara.app.data.api.dto.CrewRenameRequest
import info.velvara.app.data.api.dto.DepartureTestResponse
import info.velvara.app.data.api.dto.DmContactsResponse
import info.velvara.app.data.api.dto.FeitOfFabelSubmitRequest
import info.velvara.app.data.api.dto.FeitOfFabelSubmitResponse
import info.velvara.app.data.api.dto.FeitOfFabelTodayResponse
import info.velvara.app.data.api.dto.FeitOfFabelVoteRequest
import info.velvara.app.data.api.dto.FeitOfFabelVoteResponse
import info.velvara.app.data.api.dto.FietsForecastRequest
import info.velvara.app.data.api.dto.FietsForecastResponse
import info.velvara.app.data.api.dto.FietsMinutenRequest
import info.velvara.app.data.api.dto.FietsMinutenResponse
import info.velvara.app.data.api.dto.ForgotPasswordRequest
import info.velvara.app.data.api.dto.HomeworkConfirmRequest
import info.velvara.app.data.api.dto.HomeworkDoneRequest
import info.velvara.app.data.api.dto.HomeworkDoneResponse
import info.velvara.app.data.api.dto.HomeworkResponse
import info.velvara.app.data.api.dto.HomeworkShareRequest
import info.velvara.app.data.api.dto.HomeworkShareResponse
import info.velvara.app.data.api.dto.IcalEnvelope
import info.velvara.app.data.api.dto.IcalRequest
import info.velvara.app.data.api.dto.IcalTokenResponse
import info.velvara.app.data.api.dto.KlasRequest
import info.velvara.app.data.api.dto.LessonChangeActionResponse
import info.velvara.app.data.api.dto.LessonChangeSubmitRequest
import info.velvara.app.data.api.dto.LessonChangeVoteRequest
import info.velvara.app.data.api.dto.LesuitvalActionResponse
import info.velvara.app.data.api.dto.LesuitvalClassResponse
import info.velvara.app.data.api.dto.LesuitvalReportRequest
import info.velvara.app.data.api.dto.LesuitvalVoteRequest
import info.velvara.app.data.api.dto.LiveStatusResponse
import info.velvara.app.data.api.dto.MessageResponse
import info.velvara.app.data.api.dto.MfaHandoffResponse
import info.velvara.app.data.api.dto.MobileExchangeRequest
import info.velvara.app.data.api.dto.MobileExchangeResponse
import info.velvara.app.data.api.dto.PackStateRequest
import info.velvara.app.data.api.dto.PackStateResponse
import info.velvara.app.data.api.dto.PrikbordCreateRequest
import info.velvara.app.data.api.dto.PrikbordCreateResponse
import info.velvara.app.data.api.dto.PrikbordDeleteRequest
import info.velvara.app.data.api.dto.PrikbordResponse
import info.velvara.app.data.api.dto.ProfileUpdateRequest
import info.velvara.app.data.api.dto.ProfileUpdateResponse
import info.velvara.app.data.api.dto.ProposalsResponse
import info.velvara.app.data.api.dto.PublicStatementResponse
import info.velvara.app.data.api.dto.PushPrefsRequest
import info.velvara.app.data.api.dto.PushPrefsResponse
import info.velvara.app.data.api.dto.PushRecoveryDismissResponse
import info.velvara.app.data.api.dto.PushRegisterRequest
import info.velvara.app.data.api.dto.PushTestRequest
import info.velvara.app.data.api.dto.PushTestResponse
import info.velvara.app.data.api.dto.PushUnregisterRequest
import info.velvara.app.data.api.dto.RichtingRequest
import info.velvara.app.data.api.dto.RosterConnectResponse
import info.velvara.app.data.api.dto.RosterDisconnectRequest
import info.velvara.app.data.api.dto.RosterRefreshRequest
import info.velvara.app.data.api.dto.RosterRefreshResponse
import info.velvara.app.data.api.dto.RosterStateDto
import info.velvara.app.data.api.dto.ScheduleStatusResponse
import info.velvara.app.data.api.dto.SchoolStatusResponse
import info.velvara.app.data.api.dto.SigninRequest
import info.velvara.app.data.api.dto.SigninResponse
import info.velvara.app.data.api.dto.SignupRequest
import info.velvara.app.data.api.dto.TotpVerifyRequest
import info.velvara.app.data.api.dto.UploadHtmlResponse
import info.velvara.app.data.api.dto.UploadResponse
import info.velvara.app.data.api.dto.UserDto

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit definitions of the Velvara backend endpoints used by the app.
 */
interface VelvaraApi {

    // ---- Authentication --------------------------------------------------

    @GET("api/auth/config")
    suspend fun authConfig(): AuthConfigResponse

    /**
     * Sign-in gets its own SigninResponse type, unlike signup and forgotPassword below, which
     * share the generic MessageResponse.
     */
    @POST("api/auth/signin")
    suspend fun signin(@Body body: SigninRequest): SigninResponse

    /**
     * Account creation yields only a MessageResponse, so no user object comes back; a caller that
     * needs the user must follow up with me() or profile().
     */
    @POST("api/auth/signup")
    suspend fun signup(@Body body: SignupRequest): MessageResponse

    /**
     * Has the same MessageResponse reply shape as signup, so both replies can be handled by one
     * code path.
     */
    @POST("api/auth/forgot-password")
    suspend fun forgotPassword(@Body body: ForgotPasswordRequest): MessageResponse

    /**
     * Takes no parameters, so the request itself names no user; profile() below decodes the same
     * UserDto but can also pass an email.
     */
    @GET("api/auth/me")
    suspend fun me(): UserDto

    /**
     * Trades the MobileExchangeRequest for a MobileExchangeResponse, under the same
     * api/auth/mobile prefix as startMfaHandoff.
     */
    @POST("api/auth/mobile/exchange")
    suspend fun exchangeMobileCode(@Body body: MobileExchangeRequest): MobileExchangeResponse

    /**
     * Lives under api/2fa rather than api/auth. Because the reply is a plain MessageResponse,
     * success shows only as a normal return and failure as a thrown HTTP error.
     */
    @POST("api/2fa/totp/verify-login")
    suspend fun verifyTotpLogin(@Body body: TotpVerifyRequest): MessageResponse

    /**
     * Backup-code counterpart of verifyTotpLogin, with the same MessageResponse result but a
     * BackupCodeVerifyRequest body.
     */
    @POST("api/2fa/backup-code/verify")
    suspend fun verifyBackupCode(@Body body: BackupCodeVerifyRequest): MessageResponse

    /** Starts a mobile MFA handoff. */
    @POST("api/auth/mobile/mfa/start")
    suspend fun startMfaHandoff(): MfaHandoffResponse

    /**
     * The only path outside the api/ prefix and the only call returning Response<ResponseBody>.
     * For this call Retrofit returns error statuses instead of throwing and leaves the body
     * undecoded. The caller must therefore check isSuccessful itself and close the ResponseBody.
     */
    @GET("auth/logout")
    suspend fun logout(): Response<ResponseBody>

    // ---- Profile + roster catalogue -------------------------------------

    @GET("api/profile")
    suspend fun profile(@Query("email") email: String? = null): UserDto

    /** `POST /api/profile/avatar` — sets the signed-in user's profile photo. */
    @POST("api/profile/avatar")
    suspend fun updateAvatar(@Body body: AvatarRequest): AvatarResponse

    /**
     * Posts profile edits and gets a ProfileUpdateResponse back; the profile photo goes through
     * updateAvatar instead.
     */
    @POST("api/profile/update")
    suspend fun updateProfile(@Body body: ProfileUpdateRequest): ProfileUpdateResponse

    /**
     * Sets klas through its own endpoint rather than through updateProfile; the reply carries no
     * UserDto, so the change shows only after the user is read again.
     */
    @POST("api/set-klas")
    suspend fun setKlas(@Body body: KlasRequest): MessageResponse

    /**
     * Same shape as setKlas: a single-purpose POST whose reply carries no UserDto.
     */
    @POST("api/set-richting")
    suspend fun setRichting(@Body body: RichtingRequest): MessageResponse

    // ---- Dashboard -------------------------------------------------------

    @GET("api/school/status")
    suspend fun schoolStatus(): SchoolStatusResponse

    /**
     * Parameterless read, like schoolStatus above, decoded into ScheduleStatusResponse.
     */
    @GET("api/schedule/status")
    suspend fun scheduleStatus(): ScheduleStatusResponse

    /**
     * Returns RosterStateDto directly, a different type from the RosterConnectResponse and
     * RosterRefreshResponse returned below.
     */
    @GET("api/roster/state")
    suspend fun rosterState(): RosterStateDto

    /**
     * The platform string fills the {platform} segment, which Retrofit URL-encodes; for example,
     * "x y" is sent as api/roster/x%20y/connect. The same IcalRequest body type is used for every
     * platform.
     */
    @POST("api/roster/{platform}/connect")
    suspend fun connectRoster(
        @Path("platform") platform: String,
        @Body body: IcalRequest,
    ): RosterConnectResponse

    /**
     * Requests a roster refresh; the outcome is decoded as RosterRefreshResponse rather than as
     * RosterStateDto.
     */
    @POST("api/roster/refresh")
    suspend fun refreshRoster(@Body body: RosterRefreshRequest): RosterRefreshResponse

    /**
     * Disconnecting returns only a MessageResponse, so rosterState() must be called again to read
     * the resulting state.
     */
    @POST("api/roster/disconnect")
    suspend fun disconnectRoster(@Body body: RosterDisconnectRequest): MessageResponse

    // ---- Schedule / homework / iCal -------------------------------------

    @Multipart
    @POST("api/schedule/upload-html")
    suspend fun uploadHtml(
        @Part htmlFile: MultipartBody.Part,
        @Part("email") email: RequestBody? = null,
    ): UploadHtmlResponse

    /**
     * Either bound may be null, and Retrofit then leaves that query parameter out. For example,
     * homework(from = "a") requests api/homework?from=a with no to parameter. Apart from URL
     * encoding the strings are sent unchanged, so their format is up to the caller.
     */
    @GET("api/homework")
    suspend fun homework(
        @Query("from") from: String? = null,
        @Query("to") to: String? = null,
    ): HomeworkResponse

    /**
     * The numeric id goes into the path, so id 42 becomes PATCH api/homework/42, with the
     * HomeworkDoneRequest as the body.
     */
    @PATCH("api/homework/{id}")
    suspend fun setHomeworkDone(
        @Path("id") id: Int,
        @Body body: HomeworkDoneRequest,
    ): HomeworkDoneResponse

    /**
     * Reads the same endpoint as icalToken below but decodes the reply as an IcalEnvelope; the two
     * calls differ only in the DTO the converter builds.
     */
    @GET("api/ical/token")
    suspend fun ical(): IcalEnvelope

    /**
     * Decodes api/ical/token as IcalTokenResponse, the same type rotateIcalToken returns, so a
     * token read here and a rotated one can be handled alike.
     */
    @GET("api/ical/token")
    suspend fun icalToken(): IcalTokenResponse

    /** Rotates the iCal token. */
    @POST("api/ical/token/rotate")
    suspend fun rotateIcalToken(): IcalTokenResponse

    // ---- Blackboard / crews / samen-fietsen / prikbord ------------------

    @GET("api/activity")
    suspend fun activity(@Query("limit") limit: Int = 30): ActivityListResponse

    /**
     * Status read for the activity feed, separate from the list that activity() fetches with a
     * default limit of 30.
     */
    @GET("api/activity/status")
    suspend fun activityStatus(): ActivityStatusResponse

    /**
     * Parameterless read of the caller's crews; the crew calls below take crewId as a plain
     * String.
     */
    @GET("api/crew/mine")
    suspend fun crewMine(): CrewMineResponse

    /**
     * crewId is a non-null query parameter, so it is never left out the way null parameters
     * elsewhere are; an empty string is still sent as crewId=.
     */
    @GET("api/crew/members")
    suspend fun crewMembers(@Query("crewId") crewId: String): CrewMembersResponse

    /**
     * Takes the same required crewId query as crewMembers and decodes the reply into
     * LiveStatusResponse.
     */
    @GET("api/crew/live-status")
    suspend fun crewLiveStatus(@Query("crewId") crewId: String): LiveStatusResponse

    /**
     * Create, join, rename, leave, switch, rotate-code and join-cancel all return
     * CrewMutationResponse, so one handler can process any of these replies.
     */
    @POST("api/crew/create")
    suspend fun crewCreate(@Body body: CrewCreateRequest): CrewMutationResponse

    /**
     * Joining takes a CrewJoinRequest; crewSwitch and crewJoinCancel further down reuse that same
     * request type.
     */
    @POST("api/crew/join")
    suspend fun crewJoin(@Body body: CrewJoinRequest): CrewMutationResponse

    /**
     * Renames a crew with a CrewRenameRequest and returns the shared CrewMutationResponse.
     */
    @POST("api/crew/rename")
    suspend fun crewRename(@Body body: CrewRenameRequest): CrewMutationResponse

    /**
     * Unlike the other crew mutations, an invite returns only a MessageResponse.
     */
    @POST("api/crew/invite")
    suspend fun crewInvite(@Body body: CrewInviteRequest): MessageResponse

    /**
     * Takes a CrewLeaveRequest, the same body type that crewRotateCode sends to
     * api/crew/rotate-code.
     */
    @POST("api/crew/leave")
    suspend fun crewLeave(@Body body: CrewLeaveRequest): CrewMutationResponse

    /**
     * Posts a CrewJoinRequest rather than a switch-specific type, so the join body's fields are
     * what identify the target crew.
     */
    @POST("api/crew/switch")
    suspend fun crewSwitch(@Body body: CrewJoinRequest): CrewMutationResponse

    /**
     * Parameterless read of the direct-message contacts.
     */
    @GET("api/dm/contacts")
    suspend fun dmContacts(): DmContactsResponse

    /**
     * Reads the prikbord for one crew, named by the required crewId query.
     */
    @GET("api/prikbord")
    suspend fun prikbord(@Query("crewId") crewId: String): PrikbordResponse

    /**
     * Uses the same api/prikbord path as the read and differs only in HTTP method; the deletion
     * below also shares the path, as a DELETE with a body.
     */
    @POST("api/prikbord")
    suspend fun createPrikbordPost(@Body body: PrikbordCreateRequest): PrikbordCreateResponse

    // A plain @DELETE may not carry a @Body in Retrofit.
    @HTTP(method = "DELETE", path = "api/prikbord", hasBody = true)
    suspend fun deletePrikbordPost(@Body body: PrikbordDeleteRequest): MessageResponse

    /**
     * Parameterless read of the samen-fietsen state.
     */
    @GET("api/samen-fietsen/status")
    suspend fun bikeStatus(): BikeStatusResponse

    /**
     * Sends a BikeSyncRequest. testDeparture below posts the same request type to another endpoint
     * and gets a DepartureTestResponse.
     */
    @POST("api/samen-fietsen/sync")
    suspend fun bikeSync(@Body body: BikeSyncRequest): BikeSyncResponse

    /**
     * Reuses BikeSyncRequest, so the data sent for a departure test has the same shape as a normal
     * sync.
     */
    @POST("api/samen-fietsen/test-departure")
    suspend fun testDeparture(@Body body: BikeSyncRequest): DepartureTestResponse

    /**
     * Lists the samen-fietsen invites; bikeInvite below sends a new one.
     */
    @GET("api/samen-fietsen/invites")
    suspend fun bikeInvites(): BikeInvitesResponse

    /**
     * Sends one invite and decodes its own BikeInviteResponse, a different type from the list
     * above.
     */
    @POST("api/samen-fietsen/invite")
    suspend fun bikeInvite(@Body body: BikeInviteRequest): BikeInviteResponse

    /**
     * Unlinking replies with a plain MessageResponse.
     */
    @POST("api/samen-fietsen/unlink")
    suspend fun bikeUnlink(@Body body: BikeUnlinkRequest): MessageResponse

    /**
     * Lives under api/settings although it is listed with samen-fietsen; it posts a
     * BikePrikbordRequest and returns a BikePrikbordResponse.
     */
    @POST("api/settings/bike-prikbord")
    suspend fun setBikePrikbord(@Body body: BikePrikbordRequest): BikePrikbordResponse

    // ---- Settings --------------------------------------------------------

    @POST("api/settings/fiets-minuten")
    suspend fun setFietsMinuten(@Body body: FietsMinutenRequest): FietsMinutenResponse

    /**
     * Posts to api/settings/fiets-forecast, although the Kotlin name calls it a bike forecast.
     */
    @POST("api/settings/fiets-forecast")
    suspend fun setBikeForecast(@Body body: FietsForecastRequest): FietsForecastResponse

    /**
     * Posts the homework-share setting and decodes the reply as a typed HomeworkShareResponse.
     */
    @POST("api/settings/homework-share")
    suspend fun setHomeworkSharing(@Body body: HomeworkShareRequest): HomeworkShareResponse

    /**
     * Preferences are written with POST, and the reply is decoded as PushPrefsResponse.
     */
    @POST("api/push/prefs")
    suspend fun pushPrefs(@Body body: PushPrefsRequest): PushPrefsResponse

    /**
     * A POST with no body, so nothing is sent beyond the request line and headers.
     */
    @POST("api/push/recovery-dismiss")
    suspend fun dismissPushRecovery(): PushRecoveryDismissResponse

    /**
     * Registering and unregistering take separate request types, and both return MessageResponse.
     */
    @POST("api/push/register")
    suspend fun registerPush(@Body body: PushRegisterRequest): MessageResponse

    /**
     * Counterpart of registerPush; it posts a PushUnregisterRequest.
     */
    @POST("api/push/unregister")
    suspend fun unregisterPush(@Body body: PushUnregisterRequest): MessageResponse

    /** `POST /api/push/test` — sends a test push. */
    @POST("api/push/test")
    suspend fun testPush(@Body body: PushTestRequest): PushTestResponse

    /** `GET /api/pack` reads the pack state; `PUT /api/pack` saves it. */
    @GET("api/pack")
    suspend fun packState(): PackStateResponse

    /**
     * Saves with PUT to the same path that packState reads; the reply is only a MessageResponse,
     * so packState() is the way to read the saved state back.
     */
    @PUT("api/pack")
    suspend fun savePackState(@Body body: PackStateRequest): MessageResponse

    // ---- Account ---------------------------------------------------------

    @POST("api/account/delete")
    suspend fun requestAccountDeletion(@Body body: AccountDeleteRequest): MessageResponse

    // ---- Bug / feedback --------------------------------------------------

    @Multipart
    @POST("api/bug-report")
    suspend fun bugReport(
        @Part("description") description: RequestBody,
        @Part("naam") naam: RequestBody? = null,
        @Part("email") email: RequestBody? = null,
        @Part screenshot: MultipartBody.Part? = null,
    ): MessageResponse

    // ---- Chat --------------------------------------------------------------

    @Multipart
    @POST("api/chat/upload")
    suspend fun uploadChatFile(@Part file: MultipartBody.Part): UploadResponse

    // ---- LesUitval ---------------------------------------------------------

    /** `GET /api/lesuitval/class` */
    @GET("api/lesuitval/class")
    suspend fun classCancellations(): LesuitvalClassResponse

    /** `POST /api/lesuitval/report` */
    @POST("api/lesuitval/report")
    suspend fun reportCancellation(@Body body: LesuitvalReportRequest): LesuitvalActionResponse

    /** `POST /api/lesuitval/vote` */
    @POST("api/lesuitval/vote")
    suspend fun voteCancellation(@Body body: LesuitvalVoteRequest): LesuitvalActionResponse

    // ---- FeitOfFabel ------------------------------------------------------

    /** `GET /api/feitofabel/today` */
    @GET("api/feitofabel/today")
    suspend fun todayStatement(): FeitOfFabelTodayResponse

    /** `GET /api/feitofabel/cooldown` — the caller's submit cooldown state. */
    @GET("api/feitofabel/cooldown")
    suspend fun statementCooldown(): CooldownResponse

    /** `POST /api/feitofabel/submit` */
    @POST("api/feitofabel/submit")
    suspend fun submitStatement(@Body body: FeitOfFabelSubmitRequest): FeitOfFabelSubmitResponse

    /** `POST /api/feitofabel/vote` */
    @POST("api/feitofabel/vote")
    suspend fun voteStatement(@Body body: FeitOfFabelVoteRequest): FeitOfFabelVoteResponse

    /** `GET /api/feitofabel/public` */
    @GET("api/feitofabel/public")
    suspend fun publicStatement(): PublicStatementResponse

    // ---- Lesson change -----------------------------------------------------

    /** `GET /api/lesson-change/proposals` */
    @GET("api/lesson-change/proposals")
    suspend fun proposals(): ProposalsResponse

    /** `POST /api/lesson-change/submit` */
    @POST("api/lesson-change/submit")
    suspend fun submitProposal(@Body body: LessonChangeSubmitRequest): LessonChangeActionResponse

    /** `POST /api/lesson-change/vote` */
    @POST("api/lesson-change/vote")
    suspend fun voteProposal(@Body body: LessonChangeVoteRequest): LessonChangeActionResponse

    // ---- Huiswerk ----------------------------------------------------------

    /** `POST /api/homework/confirm` */
    @POST("api/homework/confirm")
    suspend fun confirmHomework(@Body body: HomeworkConfirmRequest): MessageResponse

    // --- Crews (ui/crew) ---
    /** Gives the crew a new invite code; the response's crewId is the new code. */
    @POST("api/crew/rotate-code")
    suspend fun crewRotateCode(@Body body: CrewLeaveRequest): CrewMutationResponse

    /** Withdraws a join request that still waits for the crew. */
    @POST("api/crew/join/cancel")
    suspend fun crewJoinCancel(@Body body: CrewJoinRequest): CrewMutationResponse

    // --- Huiswerk: afsprakenlijst importeren (ui/homework) ---
    /** `POST /api/homework/upload` — the appointment-list PDF as multipart part `pdfFile`. */
    @Multipart
    @POST("api/homework/upload")
    suspend fun uploadHomeworkPdf(@Part pdfFile: MultipartBody.Part): MessageResponse
}
