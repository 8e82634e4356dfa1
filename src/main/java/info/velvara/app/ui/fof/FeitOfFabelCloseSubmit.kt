/*
 * Wraps the view model as a no-argument function that calls closeSubmit.
 */
package info.velvara.app.ui.fof

private class FeitOfFabelCloseSubmit(private val viewModel: FeitOfFabelViewModel) : () -> Unit {
    override fun invoke() = viewModel.closeSubmit()
}
