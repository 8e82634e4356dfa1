/*
 * InlineBanner is the one banner layout, and the other three functions only preset its tone and
 * which actions appear. The tone picks a foreground colour and an icon. The same colour, at low
 * alpha, becomes the rounded background, while the message text stays in ink.
 */
package info.velvara.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import info.velvara.app.ui.theme.VelvaraTheme

// =============================================================================
// Banners
// =============================================================================

/**
 * A message in the colours of its [tone]. An action shows only when both actionLabel and onAction
 * are set; onRetry adds an "Opnieuw" action, onDismiss a close button.
 */
@Composable
fun InlineBanner(
    message: String,
    tone: BannerTone = BannerTone.INFO,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    onRetry: (() -> Unit)? = null,
    onDismiss: (() -> Unit)? = null,
) {
    val colors = VelvaraTheme.colors
    // Each tone maps to one colour and icon pair. The colour tints the icon and any action labels.
    val (fg, icon) = when (tone) {
        BannerTone.INFO -> colors.accent to Icons.Rounded.Info
        BannerTone.SUCCESS -> colors.green to Icons.Rounded.CheckCircle
        BannerTone.WARNING -> colors.amber to Icons.Rounded.WarningAmber
        BannerTone.ERROR -> colors.red to Icons.Rounded.ErrorOutline
    }
    // The background is fg at alpha 0.14 in the dark theme and 0.12 in the light theme. The end
    // padding is 4dp against 14dp at the start, so trailing buttons sit close to the edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(fg.copy(alpha = if (colors.dark) 0.14f else 0.12f), RoundedCornerShape(14.dp))
            .padding(start = 14.dp, top = 6.dp, bottom = 6.dp, end = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = fg)
        // The weighted message fills the space between the icon and the buttons and wraps there,
        // so it never pushes the buttons out of the row.
        Text(
            message,
            modifier = Modifier.weight(1f).padding(vertical = 6.dp),
            style = MaterialTheme.typography.bodySmall,
            color = colors.ink,
        )
        // A label without a handler, or a handler without a label, shows no button.
        if (actionLabel != null && onAction != null) {
            TextButton(onClick = onAction) { Text(actionLabel, color = fg, style = MaterialTheme.typography.labelLarge) }
        }
        // The action, "Opnieuw" and the close button can all appear together, in that order.
        if (onRetry != null) {
            TextButton(onClick = onRetry) { Text("Opnieuw", color = fg, style = MaterialTheme.typography.labelLarge) }
        }
        if (onDismiss != null) {
            // The close button is shrunk to 36dp, with a 16dp icon, to fit the slim row.
            IconButton(onClick = onDismiss, modifier = Modifier.size(36.dp)) {
                Icon(Icons.Rounded.Close, contentDescription = "Sluiten", modifier = Modifier.size(16.dp), tint = colors.inkSoft)
            }
        }
    }
}

/** An informative banner the user can close. */
@Composable
fun NoticeBanner(text: String, onDismiss: () -> Unit) {
    // Uses the INFO tone, so it shows the accent colour and the info icon.
    InlineBanner(text, tone = BannerTone.INFO, onDismiss = onDismiss)
}

/** An error message without actions. */
@Composable
fun ErrorBanner(text: String) {
    // Has no dismiss button, so it stays until the caller stops composing it.
    InlineBanner(text, tone = BannerTone.ERROR)
}

/** Shown while a screen shows cached data because the server could not be reached. */
@Composable
fun OfflineBanner(onRetry: () -> Unit) {
    // Retry is the only action on this banner. Its label comes from InlineBanner as "Opnieuw".
    InlineBanner(
        "Geen verbinding. Je ziet de laatst opgeslagen gegevens.",
        tone = BannerTone.WARNING,
        onRetry = onRetry,
    )
}
