package info.velvara.app.ui.schedule

/** Cancellation-vote callback bound to [viewModel]. */
internal fun voteCancellationFunction(viewModel: ScheduleViewModel): (Int, Boolean) -> Unit =
    viewModel::voteCancellation
