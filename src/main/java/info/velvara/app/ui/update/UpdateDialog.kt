/*
 * Shows the app-update flow as one Compose AlertDialog for each UpdateState, read from
 * container.updates.state and redrawn whenever that state changes. Every button, and every outside
 * tap that is not ignored, calls a method on container.updates, so a different dialog appears only
 * when that object emits a new state. Mandatory updates get no "Later" button and ignore outside
 * taps. Two private helpers turn the version name and download size into display text.
 */
package info.velvara.app.ui.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import info.velvara.app.di.AppContainer
import info.velvara.app.platform.update.ApkInstaller
import info.velvara.app.platform.update.UpdateState
import java.util.Locale

@Composable
fun UpdateHost(
    container: AppContainer,
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so no
    // dialog changes are picked up while the screen is in the background.
    val state by container.updates.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // This is checked again on every recomposition. It only picks which explanation text the
    // Available dialog shows.
    val canInstall = ApkInstaller.canInstall(context)

    when (val current = state) {
        // Idle and Checking draw nothing, so a running check shows no dialog at all.
        UpdateState.Idle,
        UpdateState.Checking,
        -> Unit

        UpdateState.UpToDate -> AlertDialog(
            onDismissRequest = { container.updates.dismiss() },
            confirmButton = {
                TextButton(onClick = { container.updates.dismiss() }) {
                    Text("Sluiten")
                }
            },
            title = { Text("Je hebt al de nieuwste versie") },
            text = { Text("Er is nu geen nieuwe versie beschikbaar.") },
        )

        is UpdateState.Available -> AlertDialog(
            onDismissRequest = {
                if (!current.info.mandatory) {
                    // For a mandatory update this lambda does nothing, so back presses and outside
                    // taps leave the dialog open.
                    container.updates.skip()
                }
            },
            confirmButton = {
                TextButton(onClick = { container.updates.installUpdate() }) {
                    // Downloaden calls installUpdate, not install. The Opnieuw button in the Error
                    // dialog makes the same call.
                    Text("Downloaden")
                }
            },
            dismissButton = if (!current.info.mandatory) {
                { TextButton(onClick = { container.updates.skip() }) { Text("Later") } }
            } else {
                // A null dismissButton makes AlertDialog draw no second button, so a mandatory
                // update offers only Downloaden.
                null
            },
            title = { Text("Nieuwe versie van Velvara") },
            text = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("Versie ${current.info.versionName.versionLabel()} staat voor je klaar.")
                    // sizeLabel returns null for a missing or non-positive size, so the spacer and
                    // the size line appear together or not at all.
                    current.info.sizeBytes.sizeLabel()?.let { size ->
                        Spacer(Modifier.height(4.dp))
                        Text(size)
                    }
                    // Blank or whitespace-only notes are skipped along with their spacer.
                    if (current.info.notes.isNotBlank()) {
                        Spacer(Modifier.height(10.dp))
                        Text(current.info.notes)
                    }
                    Spacer(Modifier.height(10.dp))
                    Text(
                        if (canInstall) {
                            "Je gegevens en instellingen blijven bewaard. Android vraagt na het downloaden om de update te bevestigen."
                        } else {
                            "Je gegevens en instellingen blijven bewaard. De eerste keer vraagt Android om toestemming; daarna is het één tik."
                        },
                    )
                    if (current.info.mandatory) {
                        Spacer(Modifier.height(10.dp))
                        Text("Deze update is nodig om de app te blijven gebruiken.")
                    }
                }
            },
        )

        is UpdateState.Downloading -> AlertDialog(
            onDismissRequest = { },
            confirmButton = {
                TextButton(onClick = { container.updates.cancelDownload() }) {
                    // The empty onDismissRequest above ignores back presses and outside taps
                    // during a download, whatever mandatory says. Annuleren, which calls
                    // cancelDownload, is the only way out offered here.
                    Text("Annuleren")
                }
            },
            title = { Text("Update downloaden") },
            text = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("Versie ${current.info.versionName.versionLabel()}")
                    Spacer(Modifier.height(12.dp))
                    // The local copy lets the null check pick a layout. Null gives an
                    // indeterminate bar with no fixed value.
                    val progress = current.progress
                    if (progress == null) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    } else {
                        // The lambda reads current.progress again, not the checked local, so ?: 0f
                        // is there to keep the type Float.
                        LinearProgressIndicator(
                            progress = { current.progress ?: 0f },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    // The percent text is truncated, not rounded. For example, progress 0.456
                    // gives 45.6, and toInt makes that "45%".
                    Text(
                        if (current.progress == null) {
                            "Bezig…"
                        } else {
                            "${((current.progress ?: 0f) * 100).toInt()}%"
                        },
                    )
                    Spacer(Modifier.height(10.dp))
                    Text("Daarna opent Android meteen het installatiescherm.")
                }
            },
        )

        is UpdateState.Ready -> AlertDialog(
            onDismissRequest = {
                if (!current.info.mandatory) {
                    // As in the Available dialog, a mandatory update ignores outside taps and
                    // leaves Installeren as the only button.
                    container.updates.dismiss()
                }
            },
            confirmButton = {
                TextButton(onClick = { container.updates.install() }) {
                    Text("Installeren")
                }
            },
            dismissButton = if (!current.info.mandatory) {
                { TextButton(onClick = { container.updates.dismiss() }) { Text("Later") } }
            } else {
                null
            },
            title = { Text("Download klaar") },
            text = { Text("Installeer de update en open daarna Velvara opnieuw.") },
        )

        is UpdateState.NeedsPermission -> AlertDialog(
            onDismissRequest = {
                if (!current.info.mandatory) {
                    container.updates.dismiss()
                }
            },
            confirmButton = {
                TextButton(onClick = { container.updates.openInstallSettings() }) {
                    // This dialog stays on screen until container.updates emits another state, for
                    // example after returning from settings.
                    Text("Instellingen")
                }
            },
            dismissButton = if (!current.info.mandatory) {
                { TextButton(onClick = { container.updates.dismiss() }) { Text("Later") } }
            } else {
                null
            },
            title = { Text("Laatste keer toestaan") },
            text = {
                Text(
                    "Android vraagt één keer toestemming voor installaties via Google Play. Zet Installaties toestaan aan en ga terug; de download ligt al klaar.",
                )
            },
        )

        is UpdateState.Error -> AlertDialog(
            onDismissRequest = { container.updates.dismiss() },
            confirmButton = {
                TextButton(onClick = { container.updates.dismiss() }) {
                    // Opnieuw is offered only when the error carries info. It repeats the
                    // installUpdate call, while Sluiten and outside taps both call dismiss.
                    Text("Sluiten")
                }
            },
            dismissButton = if (current.info != null) {
                { TextButton(onClick = { container.updates.installUpdate() }) { Text("Opnieuw") } }
            } else {
                null
            },
            title = { Text("Update mislukt") },
            text = { Text(current.message) },
        )
    }
}

/**
 * A blank version name is shown as "nieuw", so "" gives "Versie nieuw staat voor je klaar."
 */
private fun String.versionLabel(): String = ifBlank { "nieuw" }

/**
 * A null value or a value of zero or less gives null, so callers hide the size line.
 */
private fun Long?.sizeLabel(): String? {
    val bytes = this ?: return null
    if (bytes <= 0) return null
    // The size is divided by 1024 twice, so 5242880 bytes gives 5.0 and the text "5.0 MB". The
    // default locale sets the decimal separator, so a Dutch locale shows "5,0 MB".
    return String.format(Locale.getDefault(), "%.1f MB", bytes / 1024.0 / 1024.0)
}
