/*
 * Forwards each name string it receives to BugReportViewModel.setName.
 */
package info.velvara.app.ui.settings

private class BugReportNameSetter(
    private val viewModel: BugReportViewModel,
) : (String) -> Unit {
    override fun invoke(name: String) = viewModel.setName(name)
}
