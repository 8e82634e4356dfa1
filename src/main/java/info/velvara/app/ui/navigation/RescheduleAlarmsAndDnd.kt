package info.velvara.app.ui.navigation

import info.velvara.app.di.AppContainer

suspend fun rescheduleAlarmsAndDnd(container: AppContainer) {
    // Each call has its own try, so a failing alarm reschedule never stops DND scheduling.
    try { container.alarmCoordinator.reschedule() } catch (_: Throwable) {}
    try { container.dndCoordinator.schedule() } catch (_: Throwable) {}
}
