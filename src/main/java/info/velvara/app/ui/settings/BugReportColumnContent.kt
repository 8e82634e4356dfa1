/*
 * Renders the bug report form inside a column-scoped card: a description field, optional name and
 * email fields, a screenshot row and a send button. Every input reads from the state snapshot and
 * writes back through a view model setter, so the fields display only what the view model holds.
 * The screenshot file name is held by the caller and shared with this code, and the picker's
 * result is handled wherever the launcher was registered. Sending calls the view model's submit,
 * and the button's loading flag follows the state's sending flag.
 */
package info.velvara.app.ui.settings

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import info.velvara.app.ui.components.Kicker
import info.velvara.app.ui.components.PrimaryButton
import info.velvara.app.ui.components.TTextField
import info.velvara.app.ui.theme.VelvaraTheme

// ---------------------------------------------------------------------------
// Card content for the bug report form.
// ---------------------------------------------------------------------------

@Composable
fun ColumnScope.BugReportColumnContent(
    viewModel: BugReportViewModel,
    state: State<BugReportUiState>,
    picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    fileName: MutableState<String?>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Rounded.BugReport, null, tint = VelvaraTheme.colors.accent)
        Spacer(Modifier.width(8.dp))
        Kicker("Wat ging er mis?")
    }
    Spacer(Modifier.height(8.dp))

    // The 10–4000 character range appears only in the placeholder text; nothing in this composable
    // checks the length.
    TTextField(
        value = state.value.description,
        onValueChange = viewModel::setDescription,
        placeholder = "Beschrijving (10–4000 tekens)",
        singleLine = false,
        minLines = 5,
    )
    Spacer(Modifier.height(10.dp))
    TTextField(
        value = state.value.name,
        onValueChange = viewModel::setName,
        placeholder = "Naam (optioneel)",
    )
    Spacer(Modifier.height(10.dp))
    TTextField(
        value = state.value.email,
        onValueChange = viewModel::setEmail,
        placeholder = "E-mailadres (optioneel)",
    )
    Spacer(Modifier.height(10.dp))

    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            Icons.Rounded.AttachFile,
            null,
            tint = VelvaraTheme.colors.inkFaint
        )
        Spacer(Modifier.width(6.dp))
        // Weight 1f gives the label column all leftover row width, which keeps the choose/change
        // text at the row's end.
        Column(Modifier.weight(1f)) {
            // Shows the picked file name, or the prompt text while the shared name holder is null.
            Text(
                fileName.value ?: "Screenshot (optioneel)",
                style = MaterialTheme.typography.labelLarge,
                color = VelvaraTheme.colors.ink
            )
            Text(
                "Max 2 MB",
                style = MaterialTheme.typography.bodySmall,
                color = VelvaraTheme.colors.inkFaint
            )
        }
        Text(
            if (state.value.screenshot == null) "Kiezen" else "Wijzigen",
            color = VelvaraTheme.colors.accent,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier
                .padding(8.dp)
                .background(
                    VelvaraTheme.colors.chip,
                    RoundedCornerShape(10.dp)
                )
                .padding(horizontal = 10.dp, vertical = 6.dp)
                .clickable { picker.launch(arrayOf("image/*")) },
        )
    }
    // The remove link appears only while the state holds a screenshot.
    if (state.value.screenshot != null) {
        Text(
            "Screenshot verwijderen",
            color = VelvaraTheme.colors.red,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier
                .padding(top = 6.dp)
                .clickable {
                    // Clears both holders, so the label falls back to the prompt and the button
                    // reads "Kiezen" again.
                    fileName.value = null; viewModel.setScreenshot(null)
                },
        )
    }
    Spacer(Modifier.height(14.dp))

    // While the state's sending flag is true, the button shows its loading form.
    PrimaryButton(
        "Versturen",
        onClick = viewModel::submit,
        loading = state.value.sending
    )
    Text(
        "We gebruiken je melding alleen om de app te verbeteren.",
        style = MaterialTheme.typography.bodySmall,
        color = VelvaraTheme.colors.inkFaint,
        modifier = Modifier.padding(top = 8.dp),
    )
}
