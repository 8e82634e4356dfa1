/*
 * Holds the screen state for the shared crew view and keeps it current: it paints from cached
 * user, bike, post and chat data first, then replaces that with a network refresh. `refresh` loads
 * the user, then fetches crew, bike, contacts and roster status in parallel, then the
 * crew-specific members, live status and posts, and writes everything in one state copy. User
 * actions (sync, crew switch, invite, post, delete) set `actionLoading` or `syncingBike`, call a
 * repository, and report back through `notice`/`noticeError`. Socket events patch the chat preview
 * and lock state directly, or trigger a full `refresh`. Every change goes through `_state`, and
 * `refreshJob` lets `switchCrew` cancel an in-flight reload.
 */
package info.velvara.app.ui.samen

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import info.velvara.app.data.api.ApiException
import info.velvara.app.data.api.dto.BikeStatusResponse
import info.velvara.app.data.api.dto.ChatMessageDto
import info.velvara.app.data.api.dto.CrewMemberDto
import info.velvara.app.data.api.dto.DmContactDto
import info.velvara.app.data.api.dto.LiveMemberDto
import info.velvara.app.data.api.dto.PrikbordPostDto
import info.velvara.app.data.api.dto.UserDto
import info.velvara.app.data.repo.AuthRepository
import info.velvara.app.data.repo.BikeRepository
import info.velvara.app.data.repo.ChatRepository
import info.velvara.app.data.repo.CrewRepository
import info.velvara.app.data.repo.PrikbordRepository
import info.velvara.app.data.repo.RosterRepository
import info.velvara.app.data.repo.SocketEvent
import info.velvara.app.data.repo.SocketManager
import info.velvara.app.domain.AlarmPlanner
import info.velvara.app.platform.widget.WidgetRefresh
import java.time.LocalTime
import java.time.ZonedDateTime
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * `appContext` is used only to update the home-screen widget after a refresh or a bike sync.
 */
class SamenViewModel(
    private val auth: AuthRepository,
    private val crewsRepository: CrewRepository,
    private val bikeRepository: BikeRepository,
    private val prikbordRepository: PrikbordRepository,
    private val chatRepository: ChatRepository,
    private val rosterRepository: RosterRepository,
    private val socket: SocketManager,
    private val appContext: Context,
) : ViewModel() {

    /**
     * Every method replaces the whole state with `copy`, so each write builds on the latest value
     * rather than on a snapshot taken earlier.
     */
    private val _state = MutableStateFlow(SamenUiState())
    val state: StateFlow<SamenUiState> = _state.asStateFlow()
    /**
     * Kept so `switchCrew` can cancel a reload that started before the switch.
     */
    private var refreshJob: Job? = null

    /**
     * The order matters: the cached paint comes first, then socket collection starts, then the
     * first network `refresh` runs. Without a cached user, `loading` stays true until that refresh
     * ends.
     */
    init {
        // Cache-first paint.
        auth.cachedUser()?.let { cached ->
            _state.value = _state.value.copy(
                loading = false,
                user = cached,
                activeCrewId = cached.joinedCrew,
                bike = bikeRepository.cached(),
                posts = cached.joinedCrew?.let { prikbordRepository.cached(it) } ?: emptyList(),
            )
            // The chat preview is the last message in the locally cached chat of the joined crew;
            // with no joined crew, it stays unset.
            cached.joinedCrew?.let { cid ->
                _state.value = _state.value.copy(lastChat = chatRepository.cachedChat(cid).lastOrNull())
            }
        }
        // Live socket activity patches the chat preview and lock state, or reloads.
        viewModelScope.launch { socket.events.collect(::onSocketEvent) }
        // This initial call can later be skipped by nothing else, because `refreshing` starts
        // false.
        refresh()
    }

    fun setSegment(segment: Int) {
        // Values outside the three segments are clamped, e.g. 5 becomes 2 and -1 becomes 0.
        _state.value = _state.value.copy(segment = segment.coerceIn(0, 2))
    }

    fun refresh(onFinished: (() -> Unit)? = null) {
        // A call made while a refresh is running is dropped, and its `onFinished` is never
        // invoked. `onFinished` also does not run on the null-user path below.
        if (_state.value.refreshing) return
        _state.value = _state.value.copy(refreshing = true, error = null)
        refreshJob = viewModelScope.launch {
            var anyFailed = false
            // Only an `ApiException` falls back to the cached user and marks the result as
            // from-cache. Only this failure and a bike failure set `anyFailed`.
            val user: UserDto? = try {
                auth.refreshMe()
            } catch (error: ApiException) {
                anyFailed = true
                auth.cachedUser()
            }
            // With neither a fresh nor a cached user, only the error and the flags change.
            // Previously shown crew data stays on screen.
            if (user == null) {
                _state.value = _state.value.copy(
                    loading = false,
                    refreshing = false,
                    error = "Samen is nu niet beschikbaar.",
                )
                return@launch
            }
            var crews = user.crews
            var activeCrewId = user.joinedCrew
            var members: List<CrewMemberDto> = emptyList()
            var live: List<LiveMemberDto> = emptyList()
            var bike: BikeStatusResponse? = null
            var posts: List<PrikbordPostDto> = emptyList()
            var lastChat: ChatMessageDto? = null
            var contacts: List<DmContactDto> = emptyList()
            var chatLocked = false

            // `coroutineScope` waits for every `async` below. Because each call is wrapped in
            // `runCatching`, one failing request yields null or an empty list instead of
            // cancelling its siblings.
            coroutineScope {
                // Kick off crew + bike + status + contacts in parallel.
                val crewResp = async {
                    runCatching { crewsRepository.mine() }.getOrNull()
                }
                val bikeResp = async {
                    runCatching { bikeRepository.status() }.onFailure { anyFailed = true }.getOrNull()
                }
                val contactsResp = async {
                    runCatching { chatRepository.contacts() }.getOrDefault(emptyList())
                }
                val statusResp = async { runCatching { rosterRepository.status() }.getOrNull() }

                crewResp.await()?.let { mine ->
                    crews = mine.crews.ifEmpty { crews }
                    activeCrewId = mine.joinedCrew ?: activeCrewId
                }
                // Members, live status and posts need the resolved crew id, so they start only
                // after the crew response. The socket is also joined to that crew here.
                activeCrewId?.let { cid ->
                    socket.joinCrew(cid)
                    val membersDeferred = async { runCatching { crewsRepository.members(cid) }.getOrNull() }
                    val liveDeferred = async { runCatching { crewsRepository.liveStatus(cid) }.getOrNull() }
                    val postsDeferred = async { runCatching { prikbordRepository.posts(cid) }.getOrNull() }
                    members = membersDeferred.await()?.members ?: emptyList()
                    live = liveDeferred.await()?.members ?: emptyList()
                    // If the post fetch fails, the cached posts for that crew are shown instead.
                    postsDeferred.await()?.let { posts = it } ?: run { posts = prikbordRepository.cached(cid) }
                    // The chat preview is read from the local cache, not fetched.
                    lastChat = chatRepository.cachedChat(cid).lastOrNull()
                }
                // A null bike is left null so the final copy keeps the bike already on screen.
                bikeResp.await()?.let { bike = it }
                contacts = contactsResp.await()
                // If the status call fails, `chatLocked` stays false, so the lock message is
                // cleared.
                statusResp.await()?.let { chatLocked = it.effectiveChatLocked }
            }

            // `bike` and `lastChat` fall back to the current state when this pass produced none.
            // All other fields are replaced outright.
            _state.value = _state.value.copy(
                loading = false,
                refreshing = false,
                fromCache = anyFailed,
                error = null,
                user = user,
                crews = crews,
                activeCrewId = activeCrewId,
                members = members,
                liveMembers = sortLive(live),
                bike = bike ?: _state.value.bike,
                posts = posts,
                contacts = contacts,
                lastChat = lastChat ?: _state.value.lastChat,
                chatLocked = chatLocked,
                chatLockMessage = if (chatLocked) "Chat is alleen tijdens pauzes en vrije uren." else null,
            )
            // The widget is updated from the cache only after the new state is published.
            WidgetRefresh.updateFromCache(appContext)
            onFinished?.invoke()
        }
    }

    fun syncBike() {
        // Repeated taps during a sync are ignored.
        if (_state.value.syncingBike) return
        _state.value = _state.value.copy(syncingBike = true, notice = null)
        viewModelScope.launch {
            try {
                val resp = bikeRepository.sync()
                _state.value = _state.value.copy(
                    syncingBike = false,
                    notice = resp.message ?: "Rooster gesynchroniseerd.",
                    noticeError = false,
                )
                // A successful sync reloads the screen, then asks the widget to refresh once that
                // reload finishes. If a refresh is already running, this request is dropped.
                refresh { WidgetRefresh.requestRefresh(appContext, true) }
            } catch (error: ApiException) {
                _state.value = _state.value.copy(
                    syncingBike = false,
                    noticeError = true,
                    notice = error.message,
                )
            }
        }
    }

    /** Switch the active crew, then reload the dependent data. */
    fun switchCrew(crewId: String) {
        // Choosing the crew that is already active does nothing, not even a notice.
        if (crewId == _state.value.activeCrewId) return
        _state.value = _state.value.copy(actionLoading = true, notice = null)
        viewModelScope.launch {
            try {
                val resp = crewsRepository.switch(crewId)
                // The crew id returned by the server takes precedence over the requested one.
                val active = resp.crewId ?: crewId
                socket.joinCrew(active)
                // A refresh still running would write back the crew it read before the switch,
                // and would drop the reload below.
                refreshJob?.cancel()
                _state.value = _state.value.copy(
                    actionLoading = false,
                    activeCrewId = active,
                    notice = resp.message ?: "Crew gewisseld.",
                    noticeError = false,
                    refreshing = false,
                )
                refresh()
            } catch (error: ApiException) {
                _state.value = _state.value.copy(
                    actionLoading = false,
                    noticeError = true,
                    notice = error.message,
                )
            }
        }
    }

    fun inviteBikeFriend(email: String) {
        // Clearing `notice` first means a stale message never shows beside the spinner.
        _state.value = _state.value.copy(actionLoading = true, notice = null)
        viewModelScope.launch {
            try {
                val resp = bikeRepository.invite(email)
                _state.value = _state.value.copy(
                    actionLoading = false,
                    noticeError = false,
                    notice = resp.message ?: "Uitnodiging verstuurd.",
                )
            } catch (error: ApiException) {
                _state.value = _state.value.copy(
                    actionLoading = false,
                    noticeError = true,
                    notice = error.message,
                )
            }
        }
    }

    fun postPrikbord(text: String, onSuccess: () -> Unit) {
        // With no active crew, nothing happens and `onSuccess` is not called.
        val crewId = _state.value.activeCrewId ?: return
        // Blank text, or another action still in flight, returns without a request.
        if (text.isBlank() || _state.value.actionLoading) return
        _state.value = _state.value.copy(actionLoading = true, notice = null)
        viewModelScope.launch {
            try {
                val post = prikbordRepository.create(crewId, text)
                _state.value = _state.value.copy(
                    actionLoading = false,
                    posts = listOfNotNull(post) + _state.value.posts,
                    notice = "Bericht geplaatst.",
                    noticeError = false,
                )
                onSuccess()
            } catch (error: ApiException) {
                _state.value = _state.value.copy(
                    actionLoading = false,
                    noticeError = true,
                    notice = error.message,
                )
            }
        }
    }

    fun deletePost(postId: String) {
        val crewId = _state.value.activeCrewId ?: return
        _state.value = _state.value.copy(actionLoading = true, notice = null)
        viewModelScope.launch {
            try {
                // The server's reply message becomes the notice. The post is removed locally by
                // id, and no reload follows.
                val message = prikbordRepository.delete(crewId, postId)
                _state.value = _state.value.copy(
                    actionLoading = false,
                    posts = _state.value.posts.filterNot { it.id == postId },
                    notice = message,
                    noticeError = false,
                )
            } catch (error: ApiException) {
                _state.value = _state.value.copy(
                    actionLoading = false,
                    noticeError = true,
                    notice = error.message,
                )
            }
        }
    }

    /** React to live socket activity: chat preview, lock state, or a full reload. */
    fun onSocketEvent(event: SocketEvent) {
        // The reload events go through `refresh`, so they are dropped while a refresh is running.
        // Any event type not listed is ignored.
        when (event) {
            is SocketEvent.ChatMessage -> _state.value = _state.value.copy(lastChat = event.message)
            is SocketEvent.ChatLocked -> _state.value = _state.value.copy(
                chatLocked = true,
                chatLockMessage = event.message,
            )
            is SocketEvent.ChatUnlocked -> _state.value = _state.value.copy(
                chatLocked = false,
                chatLockMessage = null,
            )
            is SocketEvent.PrikbordUpdate -> refresh()
            is SocketEvent.BikeFriendUpdated -> refresh()
            is SocketEvent.AvatarUpdated -> refresh()
            else -> Unit
        }
    }

    fun dismissNotice() {
        // `noticeError` is left as it was; it matters only when a new notice is set.
        _state.value = _state.value.copy(notice = null)
    }

    /**
     * Worked example: (LES, "bo"), (VELVARA, "Anna"), ("X", "Cees") and (VELVARA, null) sort as
     * VELVARA null, VELVARA Anna, LES bo, X Cees.
     */
    private fun sortLive(members: List<LiveMemberDto>): List<LiveMemberDto> {
        val order = mapOf("VELVARA" to 0, "PAUZE" to 1, "VRIJ" to 2, "LES" to 3)
        // Sorted by status, then by name: VELVARA, PAUZE, VRIJ, LES, with any other status last
        // (rank 4). Names compare lowercased in the Dutch locale, and a null name counts as "".
        return members.sortedWith(
            compareBy<LiveMemberDto> { order[it.status] ?: 4 }
                .thenBy { (it.naam ?: "").lowercase(Locale("nl")) },
        )
    }

    /** Current time in the planner's zone. */
    fun nowTime(): LocalTime = ZonedDateTime.now(AlarmPlanner.zone).toLocalTime()
}
