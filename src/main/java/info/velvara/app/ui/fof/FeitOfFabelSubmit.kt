/*
 * Wraps the view model as a no-argument function that calls submit.
 */
package info.velvara.app.ui.fof

private class FeitOfFabelSubmit(private val viewModel: FeitOfFabelViewModel) : () -> Unit {
    override fun invoke() = viewModel.submit()
}
