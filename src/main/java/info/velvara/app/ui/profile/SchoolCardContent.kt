/*
 * Draws the school verification card body from the current ProfileUiState: a shield icon beside a
 * status title and subtitle, with a verify button only while schoolVerified is false. Because
 * state.value is read inside the composable, a change in the profile state recomposes it, so the
 * button goes away once the school is reported verified.
 */
package info.velvara.app.ui.profile

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import info.velvara.app.platform.browser.CustomTabsHelper
import info.velvara.app.ui.components.OutlineButton
import info.velvara.app.ui.theme.VelvaraTheme

/**
 * Card body showing the school verification status, with a button to verify when not yet verified.
 */
internal class SchoolCardContent(
    private val context: Context,
    private val state: State<ProfileUiState>,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.Shield, contentDescription = null, tint = VelvaraTheme.colors.accent)
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the text column the row width left after the icon and spacer, so
            // long text wraps instead of pushing past the row.
            Column(Modifier.weight(1f)) {
                Text(
                    if (state.value.schoolVerified) "School geverifieerd" else "School nog niet geverifieerd",
                    style = MaterialTheme.typography.titleSmall,
                    color = VelvaraTheme.colors.ink,
                )
                // When schoolName is null the prompt is shown instead, even if schoolVerified is
                // true.
                Text(
                    state.value.schoolName ?: "Verifieer je school voor crews en het prikbord.",
                    style = MaterialTheme.typography.bodySmall,
                    color = VelvaraTheme.colors.inkSoft,
                )
            }
        }
        if (!state.value.schoolVerified) {
            Spacer(Modifier.height(10.dp))
            OutlineButton(
                text = "School verifiëren",
                onClick = remember(context) { { CustomTabsHelper.openPath(context, "/dashboard") } },
            )
        }
    }
}
