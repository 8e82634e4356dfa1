/*
 * Adapts the view model to a String callback that forwards each value to setExplanation.
 */
package info.velvara.app.ui.fof

private class FeitOfFabelSetExplanation(private val viewModel: FeitOfFabelViewModel) : (String) -> Unit {
    override fun invoke(explanation: String) = viewModel.setExplanation(explanation)
}
