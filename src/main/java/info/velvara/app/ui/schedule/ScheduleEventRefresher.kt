package info.velvara.app.ui.schedule

import info.velvara.app.data.repo.SocketEvent

// Reloads the schedule when the server reports a schedule, cancellation or lesson change.
internal class ScheduleEventRefresher(private val viewModel: ScheduleViewModel) : suspend (SocketEvent) -> Unit {
    override suspend fun invoke(event: SocketEvent) {
        if (event is SocketEvent.ScheduleUpdated ||
            event is SocketEvent.LesuitvalUpdated ||
            event is SocketEvent.LessonChangeUpdated
        ) {
            // Every matching event triggers its own refresh, so a burst of events reloads once per
            // event.
            viewModel.refresh()
        }
    }
}
