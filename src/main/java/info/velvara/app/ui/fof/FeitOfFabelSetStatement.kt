/*
 * Adapts the view model to a String callback that forwards each value to setStatement.
 */
package info.velvara.app.ui.fof

private class FeitOfFabelSetStatement(private val viewModel: FeitOfFabelViewModel) : (String) -> Unit {
    override fun invoke(statement: String) = viewModel.setStatement(statement)
}
