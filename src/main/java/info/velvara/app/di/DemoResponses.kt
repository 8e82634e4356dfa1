/*
 * Fakes the backend for offline demo mode by turning a request method and path into a canned JSON
 * reply. Given those, body picks a reply and encodes it with the caller's Json instance, or
 * returns null when no route matches. Routes are tested in order inside one when, mostly by path
 * suffix, so the first matching branch wins and only the pack, homework and prikbord routes look
 * at the method. Data shared across screens, such as the user, roster, crew members, posts,
 * contacts, bike status and the daily statement, comes from DemoData, while small confirmations
 * are built inline with fixed Dutch messages. Homework dates are computed from LocalDate.now() on
 * each call, and this object keeps no state between calls, so write routes only acknowledge and
 * never change what later reads return.
 */
package info.velvara.app.di

import info.velvara.app.data.api.dto.ActivityListResponse
import info.velvara.app.data.api.dto.ActivityRosterDto
import info.velvara.app.data.api.dto.ActivitySchoolDto
import info.velvara.app.data.api.dto.ActivityStatusResponse
import info.velvara.app.data.api.dto.AttachmentDto
import info.velvara.app.data.api.dto.AuthConfigResponse
import info.velvara.app.data.api.dto.AvatarResponse
import info.velvara.app.data.api.dto.BikeInviteResponse
import info.velvara.app.data.api.dto.BikeInvitesResponse
import info.velvara.app.data.api.dto.BikePrikbordResponse
import info.velvara.app.data.api.dto.BikeStatusResponse
import info.velvara.app.data.api.dto.BikeSyncFriendDto
import info.velvara.app.data.api.dto.BikeSyncOwnDto
import info.velvara.app.data.api.dto.BikeSyncResponse
import info.velvara.app.data.api.dto.ClassSharingDto
import info.velvara.app.data.api.dto.CooldownResponse
import info.velvara.app.data.api.dto.CrewMembersResponse
import info.velvara.app.data.api.dto.CrewMineResponse
import info.velvara.app.data.api.dto.CrewMutationResponse
import info.velvara.app.data.api.dto.DepartureTestResponse
import info.velvara.app.data.api.dto.DmContactsResponse
import info.velvara.app.data.api.dto.FeitOfFabelSubmitResponse
import info.velvara.app.data.api.dto.FeitOfFabelTodayResponse
import info.velvara.app.data.api.dto.FeitOfFabelVoteResponse
import info.velvara.app.data.api.dto.FietsForecastResponse
import info.velvara.app.data.api.dto.FietsMinutenResponse
import info.velvara.app.data.api.dto.HomeworkBringItemDto
import info.velvara.app.data.api.dto.HomeworkDoneResponse
import info.velvara.app.data.api.dto.HomeworkItemDto
import info.velvara.app.data.api.dto.HomeworkResponse
import info.velvara.app.data.api.dto.HomeworkShareResponse
import info.velvara.app.data.api.dto.IcalTokenResponse
import info.velvara.app.data.api.dto.LessonChangeActionResponse
import info.velvara.app.data.api.dto.LesuitvalActionResponse
import info.velvara.app.data.api.dto.LesuitvalClassResponse
import info.velvara.app.data.api.dto.LiveStatusResponse
import info.velvara.app.data.api.dto.MessageResponse
import info.velvara.app.data.api.dto.PackStateResponse
import info.velvara.app.data.api.dto.PrikbordCreateResponse
import info.velvara.app.data.api.dto.PrikbordResponse
import info.velvara.app.data.api.dto.ProfileUpdateResponse
import info.velvara.app.data.api.dto.ProposalsResponse
import info.velvara.app.data.api.dto.PublicStatementResponse
import info.velvara.app.data.api.dto.PushPrefsResponse
import info.velvara.app.data.api.dto.PushRecoveryDismissResponse
import info.velvara.app.data.api.dto.PushTestResponse
import info.velvara.app.data.api.dto.RosterConnectResponse
import info.velvara.app.data.api.dto.RosterRefreshResponse
import info.velvara.app.data.api.dto.RosterStateDto
import info.velvara.app.data.api.dto.ScheduleStatusResponse
import info.velvara.app.data.api.dto.SchoolStatusResponse
import info.velvara.app.data.api.dto.UploadHtmlResponse
import info.velvara.app.data.api.dto.UploadResponse
import info.velvara.app.data.api.dto.UserDto

import java.time.LocalDate

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/** Canned API response bodies for offline demo mode. */
internal object DemoResponses {

    /**
     * Builds the reply for one request and returns its JSON text, or null when no branch matches.
     * Paths are matched by endsWith, or by contains for routes with a variable segment, so
     * anything before the /api part, such as a host or base path, does not affect the match. The
     * method is compared case-sensitively with upper-case names, so a method of "get" would not
     * select any GET branch.
     */
    fun body(method: String, path: String, json: Json): String? {
        // The user is read once per call and reused by the profile, crew and profile-update
        // branches, so every field taken from it in one reply comes from the same object.
        val user = DemoData.user()

        // Branches are checked top to bottom and the first true condition wins. For example, a
        // PATCH to /api/homework/confirm is caught by the homework PATCH branch and answered with
        // a HomeworkDoneResponse; only other methods on that path reach the confirm branch below
        // it.
        return when {
            // Both paths return the same user. /api/profile/update does not end with /api/profile,
            // so it is not caught here and reaches its own branch further down.
            path.endsWith("/api/auth/me") || path.endsWith("/api/profile") ->
                encode(UserDto.serializer(), user, json)
            path.endsWith("/api/auth/config") ->
                encode(AuthConfigResponse.serializer(), AuthConfigResponse(emailPaused = false), json)
            path.endsWith("/api/school/status") ->
                encode(
                    SchoolStatusResponse.serializer(),
                    SchoolStatusResponse(
                        schoolVerified = true,
                        schoolId = "demo-school",
                        schoolName = "Demoschool",
                        schoolDomain = "demoschool.example",
                        accountDomain = "demoschool.example",
                    ),
                    json,
                )
            path.endsWith("/api/roster/state") ->
                encode(RosterStateDto.serializer(), DemoData.roster(), json)
            path.endsWith("/api/roster/refresh") ->
                encode(
                    RosterRefreshResponse.serializer(),
                    RosterRefreshResponse(message = "Rooster vernieuwd (demo)."),
                    json,
                )
            // Matches any path that contains /api/roster/ and ends in /connect, for example
            // /api/roster/zermelo/connect. /api/roster/disconnect is not caught, because its last
            // eight characters are "sconnect" rather than "/connect", so it falls through to the
            // disconnect branch.
            path.contains("/api/roster/") && path.endsWith("/connect") ->
                encode(RosterConnectResponse.serializer(), RosterConnectResponse(message = "Rooster gekoppeld (demo)."), json)
            path.endsWith("/api/roster/disconnect") ->
                encode(MessageResponse.serializer(), MessageResponse("Koppeling verbroken (demo)."), json)
            path.endsWith("/api/schedule/upload-html") ->
                encode(UploadHtmlResponse.serializer(), UploadHtmlResponse(message = "Rooster geïmporteerd (demo).", 0), json)
            // The crew list and joined crew come from the same user object as auth/me, so the crew
            // screen and the profile agree. The reply always reports the user as crew owner.
            path.endsWith("/api/crew/mine") ->
                encode(
                    CrewMineResponse.serializer(),
                    CrewMineResponse(crews = user.crews, joinedCrew = user.joinedCrew, isCrewOwner = true),
                    json,
                )
            path.endsWith("/api/crew/members") ->
                encode(CrewMembersResponse.serializer(), CrewMembersResponse(members = DemoData.members()), json)
            path.endsWith("/api/crew/live-status") ->
                encode(LiveStatusResponse.serializer(), LiveStatusResponse(members = DemoData.liveMembers()), json)
            // Create, join, switch and rename share one reply that echoes the user's existing
            // crews and joinedCrew unchanged, so none of these actions changes crew data in demo
            // mode.
            path.endsWith("/api/crew/create") || path.endsWith("/api/crew/join") ||
                path.endsWith("/api/crew/switch") || path.endsWith("/api/crew/rename") ->
                encode(
                    CrewMutationResponse.serializer(),
                    CrewMutationResponse(
                        message = "Crew bijgewerkt (demo).",
                        joinedCrew = user.joinedCrew,
                        displayName = "4V2",
                        isOwner = true,
                        crews = user.crews,
                    ),
                    json,
                )
            // The leave reply sets crewId to null and passes no active crew id. The user's crew list
            // is still returned unchanged.
            path.endsWith("/api/crew/leave") ->
                encode(
                    CrewMutationResponse.serializer(),
                    CrewMutationResponse(message = "Crew verlaten (demo).", crewId = null, crews = user.crews),
                    json,
                )
            path.endsWith("/api/crew/invite") ->
                encode(MessageResponse.serializer(), MessageResponse("Uitnodiging verstuurd (demo)."), json)
            // GET returns a pack state built with null, and PUT below only acknowledges. A pack
            // saved with PUT is therefore not returned by the next GET. Any other method on
            // /api/pack matches neither branch and ends in null.
            path.endsWith("/api/pack") && method == "GET" ->
                encode(PackStateResponse.serializer(), PackStateResponse(null), json)
            path.endsWith("/api/pack") && method == "PUT" ->
                encode(MessageResponse.serializer(), MessageResponse("Tas opgeslagen (demo)."), json)
            // coveredTo is today plus seven days in year-month-day form, and the two demo items
            // fall on today and tomorrow, inside that window. sharedCount is 1, and exactly one of
            // the two items carries a sharedBy value.
            path.endsWith("/api/homework") && method == "GET" ->
                encode(
                    HomeworkResponse.serializer(),
                    HomeworkResponse(
                        items = demoHomework(),
                        coveredTo = LocalDate.now().plusDays(7).toString(),
                        sharedCount = 1,
                        classSharing = ClassSharingDto(enabled = true, available = true, klas = "4V2", school = "Demoschool"),
                    ),
                    json,
                )
            // Any PATCH under /api/homework/ returns id 1 marked done, whatever id the path holds.
            // Marking item 2 therefore still reports item 1.
            path.contains("/api/homework/") && method == "PATCH" ->
                encode(HomeworkDoneResponse.serializer(), HomeworkDoneResponse(id = 1, done = true), json)
            path.endsWith("/api/homework/confirm") ->
                encode(MessageResponse.serializer(), MessageResponse("Meeneemlijst bijgewerkt (demo)."), json)
            path.endsWith("/api/settings/homework-share") ->
                encode(HomeworkShareResponse.serializer(), HomeworkShareResponse(enabled = true), json)
            // The open list is empty and openCount is 0, so both agree. The roster block reports
            // six lessons today, whatever the homework list contains.
            path.endsWith("/api/activity/status") ->
                encode(
                    ActivityStatusResponse.serializer(),
                    ActivityStatusResponse(
                        roster = ActivityRosterDto(platform = "zermelo", platformLabel = "Zermelo", linked = true, lessonsToday = 6),
                        school = ActivitySchoolDto(verified = true, name = "Demoschool", klas = "4V2"),
                        open = emptyList(),
                        openCount = 0,
                    ),
                    json,
                )
            // /api/activity/status does not end with /api/activity, so the order of these two
            // branches does not matter for that path.
            path.endsWith("/api/activity") ->
                encode(ActivityListResponse.serializer(), ActivityListResponse(events = emptyList(), count = 0), json)
            // The prikbord path is split by method. GET lists DemoData.posts(), POST returns the
            // first of those posts instead of the submitted one, and DELETE only acknowledges. Any
            // other method returns null.
            path.endsWith("/api/prikbord") && method == "GET" ->
                encode(PrikbordResponse.serializer(), PrikbordResponse(posts = DemoData.posts()), json)
            // Requires DemoData.posts() to be non-empty, because first() throws
            // NoSuchElementException on an empty list.
            path.endsWith("/api/prikbord") && method == "POST" ->
                encode(PrikbordCreateResponse.serializer(), PrikbordCreateResponse(message = "Bericht geplaatst (demo).", post = DemoData.posts().first()), json)
            path.endsWith("/api/prikbord") && method == "DELETE" ->
                encode(MessageResponse.serializer(), MessageResponse("Bericht verwijderd (demo)."), json)
            path.endsWith("/api/dm/contacts") ->
                encode(DmContactsResponse.serializer(), DmContactsResponse(DemoData.contacts()), json)
            // Every upload returns the same attachment with id 1 and size 0, whatever file was
            // sent.
            path.endsWith("/api/chat/upload") ->
                encode(UploadResponse.serializer(), UploadResponse(AttachmentDto(id = 1, name = "demo-bijlage", mime = "image/jpeg", size = 0, null)), json)
            path.endsWith("/api/samen-fietsen/status") ->
                encode(BikeStatusResponse.serializer(), DemoData.bike(), json)
            // The invited friend here is the same address that the sync reply below lists as
            // refreshed, so the invite and sync screens show one consistent friend.
            path.endsWith("/api/samen-fietsen/invite") ->
                encode(BikeInviteResponse.serializer(), BikeInviteResponse(message = "Uitnodiging verstuurd (demo).", friendEmail = "mo@demo.example", true), json)
            // Built with no arguments, so the reply carries only BikeInvitesResponse's default
            // values.
            path.endsWith("/api/samen-fietsen/invites") ->
                encode(BikeInvitesResponse.serializer(), BikeInvitesResponse(), json)
            path.endsWith("/api/samen-fietsen/unlink") ->
                encode(MessageResponse.serializer(), MessageResponse("Fietsvriend ontkoppeld (demo)."), json)
            path.endsWith("/api/settings/fiets-forecast") ->
                encode(FietsForecastResponse.serializer(), FietsForecastResponse(enabled = true), json)
            // The 15 minutes reported here equal travelMinutes in the test-departure reply, so the
            // two bike settings screens show the same travel time.
            path.endsWith("/api/settings/fiets-minuten") ->
                encode(FietsMinutenResponse.serializer(), FietsMinutenResponse(message = "Fietstijd opgeslagen (demo).", fietsMinuten = 15), json)
            path.endsWith("/api/settings/bike-prikbord") ->
                encode(BikePrikbordResponse.serializer(), BikePrikbordResponse(bikePrikbordPush = true), json)
            // Reports that the user's own schedule sync succeeded and that one friend was
            // refreshed.
            path.endsWith("/api/samen-fietsen/sync") ->
                encode(
                    BikeSyncResponse.serializer(),
                    BikeSyncResponse(
                        message = "Rooster gesynchroniseerd (demo).",
                        own = BikeSyncOwnDto(success = true),
                        friends = listOf(BikeSyncFriendDto(email = "mo@demo.example", status = "refreshed")),
                    ),
                    json,
                )
            // Flagged as simulated, with fixed start and departure times that do not depend on the
            // clock or on any saved fiets-minuten value.
            path.endsWith("/api/samen-fietsen/test-departure") ->
                encode(
                    DepartureTestResponse.serializer(),
                    DepartureTestResponse(
                        message = "Testmelding verstuurd (demo).",
                        simulated = true,
                        start = "08:30",
                        departure = "08:10",
                        travelMinutes = 15,
                    ),
                    json,
                )
            // Always reports a weekday gap at 12:00 with chat unlocked, whatever the device time,
            // so the status screen looks the same at any hour.
            path.endsWith("/api/schedule/status") ->
                encode(
                    ScheduleStatusResponse.serializer(),
                    ScheduleStatusResponse(
                        type = "gap",
                        hasPersonalSchedule = false,
                        isWeekday = true,
                        currentTime = "12:00",
                        chatLocked = false,
                        personalStatus = "VELVARA",
                    ),
                    json,
                )
            path.endsWith("/api/lesuitval/class") ->
                encode(
                    LesuitvalClassResponse.serializer(),
                    LesuitvalClassResponse(klas = "4V2"),
                    json,
                )
            // Report and vote share one reply with a fixed id of 12, status "pending" and one yes
            // vote, so repeated votes never change the count.
            path.endsWith("/api/lesuitval/report") || path.endsWith("/api/lesuitval/vote") ->
                encode(
                    LesuitvalActionResponse.serializer(),
                    LesuitvalActionResponse(
                        message = "Lesuitval bijgewerkt (demo).",
                        id = 12,
                        status = "pending",
                        yesVotes = 1,
                        0,
                    ),
                    json,
                )
            path.endsWith("/api/lesson-change/proposals") ->
                encode(
                    ProposalsResponse.serializer(),
                    ProposalsResponse(klas = "4V2"),
                    json,
                )
            // Submit and vote share one reply with a fixed id of 7, status "Pending" and one yes
            // vote, in the same shape as the lesuitval actions.
            path.endsWith("/api/lesson-change/submit") || path.endsWith("/api/lesson-change/vote") ->
                encode(
                    LessonChangeActionResponse.serializer(),
                    LessonChangeActionResponse(
                        message = "Leswijziging doorgegeven (demo).",
                        id = 7,
                        status = "Pending",
                        yesVotes = 1,
                        0,
                    ),
                    json,
                )
            // alreadyVoted is false, so today's statement can be voted on. Vote, public and today
            // all return the same DemoData.statement().
            path.endsWith("/api/feitofabel/today") ->
                encode(
                    FeitOfFabelTodayResponse.serializer(),
                    FeitOfFabelTodayResponse(alreadyVoted = false, statement = DemoData.statement()),
                    json,
                )
            // Returns the same statement as today and vote, so every feitofabel screen shows one
            // item.
            path.endsWith("/api/feitofabel/public") ->
                encode(PublicStatementResponse.serializer(), PublicStatementResponse(statement = DemoData.statement()), json)
            path.endsWith("/api/feitofabel/cooldown") ->
                encode(CooldownResponse.serializer(), CooldownResponse(onCooldown = false), json)
            // The vote is always reported as correct, whatever answer the request held.
            path.endsWith("/api/feitofabel/vote") ->
                encode(
                    FeitOfFabelVoteResponse.serializer(),
                    FeitOfFabelVoteResponse(
                        message = "Correct! Je antwoord is juist.",
                        correct = true,
                        statement = DemoData.statement(),
                    ),
                    json,
                )
            // Every submission gets the same fixed submissionId.
            path.endsWith("/api/feitofabel/submit") ->
                encode(
                    FeitOfFabelSubmitResponse.serializer(),
                    FeitOfFabelSubmitResponse(
                        message = "Je stelling is ingediend ter goedkeuring (demo).",
                        submissionId = "demo-submission",
                    ),
                    json,
                )
            // Echoes the bio and klas already on the demo user rather than the submitted values,
            // so edits appear not to apply.
            path.endsWith("/api/profile/update") ->
                encode(ProfileUpdateResponse.serializer(), ProfileUpdateResponse(message = "Profiel bijgewerkt (demo).", bio = user.bio, klas = user.klas), json)
            path.endsWith("/api/profile/avatar") ->
                encode(AvatarResponse.serializer(), AvatarResponse(message = "Avatar bijgewerkt (demo).", null), json)
            path.endsWith("/api/set-klas") || path.endsWith("/api/set-richting") ->
                encode(MessageResponse.serializer(), MessageResponse("Opgeslagen (demo)."), json)
            // Both the fetch and the rotate paths return identical URLs, so rotating the token
            // leaves the feed address unchanged in demo mode.
            path.endsWith("/api/ical/token") || path.endsWith("/api/ical/token/rotate") ->
                encode(
                    IcalTokenResponse.serializer(),
                    IcalTokenResponse(url = "https://demo.example/api/ical/demo", webcal = "webcal://demo.example/api/ical/demo"),
                    json,
                )
            // Register and unregister share one acknowledgement.
            path.endsWith("/api/push/register") || path.endsWith("/api/push/unregister") ->
                encode(MessageResponse.serializer(), MessageResponse("Push bijgewerkt (demo)."), json)
            // Always returns the same three categories, all enabled, whatever preference was sent.
            path.endsWith("/api/push/prefs") ->
                encode(
                    PushPrefsResponse.serializer(),
                    PushPrefsResponse(message = "Voorkeur opgeslagen (demo).", pushCategories = mapOf("roster" to true, "gaps" to true, "crew" to true)),
                    json,
                )
            path.endsWith("/api/push/test") ->
                encode(PushTestResponse.serializer(), PushTestResponse(message = "Testmelding verstuurd (demo)."), json)
            path.endsWith("/api/push/recovery-dismiss") ->
                encode(PushRecoveryDismissResponse.serializer(), PushRecoveryDismissResponse(ok = true), json)
            // This is the last route. Any path not matched above, with any method, falls to else
            // and gets null.
            path.endsWith("/api/bug-report") ->
                encode(MessageResponse.serializer(), MessageResponse("Bedankt! Je bugmelding is verzonden (demo)."), json)
            else -> null
        }
    }

    /**
     * The serializer is passed in explicitly, so no reified type parameter is needed. Output
     * follows the settings of the caller's Json, such as whether default values are written.
     * encodeToString throws a SerializationException if encoding fails.
     */
    private fun <T> encode(serializer: KSerializer<T>, value: T, json: Json): String =
        json.encodeToString(serializer, value)

    /**
     * Builds two homework items with dates relative to today: a maths assignment due today and an
     * English test tomorrow.
     */
    private fun demoHomework(): List<HomeworkItemDto> {
        // now() is read once, so both items share one base date even when the call runs across
        // midnight. plusDays(1) rolls over month and year ends correctly.
        val today = LocalDate.now()
        // The first item has two bring items, one confirmed and one left at its default status.
        // The second item has sharedBy set, which matches sharedCount 1 in the homework reply.
        return listOf(
            HomeworkItemDto(
                id = 1,
                date = today.toString(),
                lessonNumber = 1,
                startsAt = "08:30",
                endsAt = "09:19",
                subject = "Wiskunde",
                teachers = "Mevrouw Jansen",
                room = "302",
                type = "huiswerk",
                homeworkText = "Maak opdracht 4 tot en met 8 van paragraaf 3.2.",
                hasHomework = true,
                bringItems = listOf(
                    HomeworkBringItemDto(name = "Rekenmachine", status = "confirmed"),
                    HomeworkBringItemDto(name = "Geodriehoek"),
                ),
            ),
            HomeworkItemDto(
                id = 2,
                date = today.plusDays(1).toString(),
                lessonNumber = 1,
                startsAt = "08:30",
                endsAt = "09:20",
                subject = "Engels",
                teachers = "Meneer De Vries",
                room = "204",
                type = "so",
                homeworkText = "Leer de woorden van unit 2. Je krijgt een SO.",
                hasHomework = true,
                bringItems = listOf(HomeworkBringItemDto(name = "Woordenboek")),
                sharedBy = "Mo",
            ),
        )
    }
}
