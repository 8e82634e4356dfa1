/*
 * Wraps BugReportViewModel.submit as a no-argument callback that submits on every invocation.
 */
package info.velvara.app.ui.settings

private class BugReportSubmitAction(
    private val viewModel: BugReportViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.submit()
}
