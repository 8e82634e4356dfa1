/*
 * Forwards each description string it receives to BugReportViewModel.setDescription as a plain
 * callback.
 */
package info.velvara.app.ui.settings

private class BugReportDescriptionSetter(
    private val viewModel: BugReportViewModel,
) : (String) -> Unit {
    override fun invoke(description: String) = viewModel.setDescription(description)
}
