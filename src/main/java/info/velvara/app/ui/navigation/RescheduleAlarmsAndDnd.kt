package info.velvara.app.ui.navigation

import info.velvara.app.di.AppContainer
import kotlin.coroutines.cancellation.CancellationException

suspend fun rescheduleAlarmsAndDnd(container: AppContainer) {
    // Each call has its own try, so a failing alarm reschedule never stops DND scheduling. A
    // cancellation still reaches the caller.
    try { container.alarmCoordinator.reschedule() } catch (e: CancellationException) { throw e } catch (_: Throwable) {}
    try { container.dndCoordinator.schedule() } catch (e: CancellationException) { throw e } catch (_: Throwable) {}
}
