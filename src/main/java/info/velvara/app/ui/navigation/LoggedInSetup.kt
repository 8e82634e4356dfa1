package info.velvara.app.ui.navigation

import info.velvara.app.data.repo.SocketEvent
import info.velvara.app.di.AppContainer
import info.velvara.app.platform.push.NotificationHelper
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch

/** One collector of the socket's server notifications for the whole process. */
private var nativeNotifications: Job? = null

/** Per-session setup once someone is signed in: live connection, notifications, alarms and DND. */
suspend fun loggedInSetup(container: AppContainer) {
    container.reconnectSocket()
    // Server notifications that arrive over the socket are shown as system notifications.
    nativeNotifications?.cancel()
    nativeNotifications = container.appScope.launch {
        container.socket.events.filterIsInstance<SocketEvent.NativeNotification>().collect { n ->
            NotificationHelper.show(container.appContext, n.title, n.body, n.path, n.category, n.tag)
        }
    }
    rescheduleAlarmsAndDnd(container)
}
