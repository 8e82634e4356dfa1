/*
 * Wraps the view model as a no-argument function that calls openSubmit.
 */
package info.velvara.app.ui.fof

private class FeitOfFabelOpenSubmit(private val viewModel: FeitOfFabelViewModel) : () -> Unit {
    override fun invoke() = viewModel.openSubmit()
}
