/*
 * Wraps the view model's syncBike call as a plain no-argument function.
 */
package info.velvara.app.ui.samen

/**
 * Action that calls [SamenViewModel.syncBike].
 */
internal class SamenSyncBikeAction(private val viewModel: SamenViewModel) : () -> Unit {
    override fun invoke() = viewModel.syncBike()
}
