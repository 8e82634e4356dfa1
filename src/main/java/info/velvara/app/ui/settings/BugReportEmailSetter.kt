/*
 * Forwards each email string it receives to BugReportViewModel.setEmail.
 */
package info.velvara.app.ui.settings

private class BugReportEmailSetter(
    private val viewModel: BugReportViewModel,
) : (String) -> Unit {
    override fun invoke(email: String) = viewModel.setEmail(email)
}
