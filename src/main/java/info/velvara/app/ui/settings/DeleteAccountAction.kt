package info.velvara.app.ui.settings

import androidx.compose.runtime.MutableState

import info.velvara.app.data.api.ApiException
import info.velvara.app.di.AppContainer

/** Accountverwijdering — vraagt de verwijdering aan voor [email], toont het resultaat of de fout en zet daarna de laadstatus terug. */
internal class DeleteAccountAction(
    private val container: AppContainer,
    private val email: String,
    private val deleteAccountResult: MutableState<String?>,
    private val deleteAccountFailed: MutableState<Boolean>,
    private val deletingAccount: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Only resets deletingAccount; setting it to true before the call is left to the caller.
        try {
            val message = container.auth.requestAccountDeletion(email)
            deleteAccountResult.value = message
            // Clears a failure flag left by an earlier attempt.
            deleteAccountFailed.value = false
        } catch (e: ApiException) {
            deleteAccountResult.value = e.message
            deleteAccountFailed.value = true
        } finally {
            // Runs for errors other than ApiException too, so the spinner never stays on.
            deletingAccount.value = false
        }
    }
}
