/*
 * Reads one shared Boolean state during composition and swaps the button body: a small spinner
 * while it is true, the red label while it is false.
 */
package info.velvara.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import info.velvara.app.ui.theme.VelvaraTheme

/** Delete button content — spinner while the request runs, label otherwise. */
private class SettingsDeleteButtonContent(
    private val deletingAccount: MutableState<Boolean>,
) {
    @Composable
    @Suppress("UnusedReceiverParameter")
    operator fun RowScope.invoke() {
        // Because the flag is read inside composition, changing it elsewhere recomposes this
        // content and switches between the two branches.
        if (deletingAccount.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
            )
        } else {
            Text("Mail sturen", color = VelvaraTheme.colors.red)
        }
    }
}
