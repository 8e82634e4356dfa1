package info.velvara.app.di

import android.app.Application
import info.velvara.app.BuildConfig
import info.velvara.app.data.api.ApiClient
import info.velvara.app.data.auth.PersistentCookieJar
import info.velvara.app.data.auth.SecurePrefs
import info.velvara.app.data.auth.SessionController
import info.velvara.app.data.auth.SessionState
import info.velvara.app.data.auth.SessionStore
import info.velvara.app.data.auth.SharedPrefsCookieStorage
import info.velvara.app.data.local.JsonCache
import info.velvara.app.data.local.PackStore
import info.velvara.app.data.local.SettingsStore
import info.velvara.app.data.repo.ActivityRepository
import info.velvara.app.data.repo.AuthRepository
import info.velvara.app.data.repo.BikeRepository
import info.velvara.app.data.repo.ChatRepository
import info.velvara.app.data.repo.CrewRepository
import info.velvara.app.data.repo.FeitOfFabelRepository
import info.velvara.app.data.repo.HomeworkRepository
import info.velvara.app.data.repo.PackRepository
import info.velvara.app.data.repo.PrikbordRepository
import info.velvara.app.data.repo.PushRepository
import info.velvara.app.data.repo.RosterRepository
import info.velvara.app.data.repo.SocketEvent
import info.velvara.app.data.repo.SocketManager
import info.velvara.app.data.repo.UserRepository
import info.velvara.app.platform.alarm.AlarmCoordinator
import info.velvara.app.platform.alarm.AlarmScheduler
import info.velvara.app.platform.dnd.DndCoordinator
import info.velvara.app.platform.dnd.DndScheduler
import info.velvara.app.platform.update.UpdateManager
import info.velvara.app.platform.widget.WidgetRefresh
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Composition root: builds the stores, the API client, the repositories and the platform
 * coordinators once per process. Everything that depends on the server address is built lazily,
 * so the address (system property `velvara.baseUrl`, else [BuildConfig.BASE_URL]) is read when
 * the API client is first needed.
 */
class AppContainer(app: Application) {
    val appContext: Application = app
    val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** A server address set for this run, e.g. a local stand-in server (REST, socket and update feed). */
    private val serverOverride: String? by lazy {
        System.getProperty("velvara.baseUrl")?.takeIf { it.isNotBlank() }?.let { if (it.endsWith("/")) it else "$it/" }
    }

    private val securePrefs by lazy { SecurePrefs.create(app) }
    private val sessionStore by lazy { SessionStore(securePrefs) }
    val cookieJar: PersistentCookieJar by lazy { PersistentCookieJar(SharedPrefsCookieStorage(securePrefs)) }

    /** 401 signs out; 403 with mfa_required asks for the second factor. */
    private val apiClient by lazy {
        ApiClient(
            cookieJar = cookieJar,
            onUnauthorized = { session.onUnauthorized() },
            onMfaRequired = { session.setMfaRequired() },
            isDemo = { session.isDemo() },
        )
    }
    private val api get() = apiClient.api

    val cache: JsonCache by lazy { JsonCache(app, apiClient.json) }
    private val packStore by lazy { PackStore(app, apiClient.json) }
    val settings: SettingsStore by lazy { SettingsStore(app) }
    val session: SessionController by lazy { SessionController(sessionStore, cookieJar, cache, packStore) }
    val sessionState: StateFlow<SessionState> get() = session.state

    val auth: AuthRepository by lazy { AuthRepository(api, session, cache) }
    val users: UserRepository by lazy { UserRepository(api) }
    val roster: RosterRepository by lazy { RosterRepository(api) }
    val crews: CrewRepository by lazy { CrewRepository(api) }
    val prikbord: PrikbordRepository by lazy { PrikbordRepository(api, cache) }
    val bike: BikeRepository by lazy { BikeRepository(api, cache) }
    val homework: HomeworkRepository by lazy { HomeworkRepository(api) }
    val pack: PackRepository by lazy { PackRepository(api, packStore, appScope) { sessionStore.email() } }
    val feitOfFabel: FeitOfFabelRepository by lazy { FeitOfFabelRepository(api) }
    val activity: ActivityRepository by lazy { ActivityRepository(api) }
    val push: PushRepository by lazy { PushRepository(api) }

    val socket: SocketManager by lazy {
        SocketManager({ session.cookieHeader() }, apiClient.json, serverOverride?.trimEnd('/') ?: SocketManager.BASE_URL).also { manager ->
            // A chat or DM from someone else lights the badge on the Samen tab.
            appScope.launch {
                manager.events.collect { event ->
                    val from = when (event) {
                        is SocketEvent.ChatMessage -> event.message.email
                        is SocketEvent.DmMessage -> event.message.email
                        else -> return@collect
                    }
                    if (from == null || !from.equals(sessionStore.email(), ignoreCase = true)) _chatBadge.value = true
                }
            }
        }
    }
    val chat: ChatRepository by lazy { ChatRepository(api, cache, socket) }

    val updates: UpdateManager by lazy { UpdateManager(app, settings, appScope, apiClient.json, serverOverride) }

    val alarmScheduler: AlarmScheduler by lazy { AlarmScheduler(app) }
    val alarmCoordinator: AlarmCoordinator by lazy {
        AlarmCoordinator(app, settings, cache, alarmScheduler, auth, roster)
    }
    val dndCoordinator: DndCoordinator by lazy { DndCoordinator(app, settings, cache, DndScheduler(app)) }

    private val _refreshTick = MutableStateFlow(0)
    /** Raised on each return to the app (not the first start) and to a tab from another screen, so the tab screens reload. */
    val refreshTick: StateFlow<Int> = _refreshTick.asStateFlow()
    private var resumedBefore = false

    private val _chatBadge = MutableStateFlow(false)
    val chatBadge: StateFlow<Boolean> = _chatBadge.asStateFlow()
    fun clearChatBadge() { _chatBadge.value = false }

    private val _pendingDeepLink = MutableStateFlow<String?>(null)
    /** In-app route from a link or notification, waiting for the main navigation. */
    val pendingDeepLink: StateFlow<String?> = _pendingDeepLink.asStateFlow()
    fun setPendingDeepLink(route: String) { _pendingDeepLink.value = route }
    fun consumePendingDeepLink(): String? = _pendingDeepLink.getAndUpdate { null }

    private val _browserAuthMessage = MutableStateFlow<String?>(null)
    /** A browser-login failure, shown once on the login screen. */
    val browserAuthMessage: StateFlow<String?> = _browserAuthMessage.asStateFlow()
    fun setBrowserAuthMessage(message: String?) { _browserAuthMessage.value = message }

    /** Restores the stored session; the splash stays up until it has a result. */
    suspend fun bootstrap() {
        withContext(Dispatchers.IO) { auth.restore() }
    }

    /** Ends the session on the server and locally, closes the socket and empties the widget. */
    suspend fun logout() {
        withContext(Dispatchers.IO) {
            auth.logoutRemote()
            socket.disconnect()
            auth.clearLocalSession()
        }
        _chatBadge.value = false
        WidgetRefresh.onLoggedOut(appContext)
    }

    fun refreshTabs() = _refreshTick.update { it + 1 }

    fun onResume() {
        if (resumedBefore) refreshTabs() else resumedBefore = true
        updates.onResume()
        updates.checkIfDue()
    }

    /** Opens the live connection again for the signed-in user, e.g. when the app comes forward. */
    fun reconnectSocket() {
        val user = (sessionState.value as? SessionState.LoggedIn)?.user ?: return
        val email = user.email ?: return
        socket.connect(email, user.joinedCrew)
    }
}
