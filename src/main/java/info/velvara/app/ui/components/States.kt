/*
 * Placeholders for screens with nothing to show. EmptyState stacks an optional round badge, a
 * title, an optional message and an optional OutlineButton in one centred column.
 * NoConnectionState is EmptyState filled with fixed Dutch offline text and an icon, with the
 * caller's retry callback as the button action.
 */
package info.velvara.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import info.velvara.app.ui.theme.VelvaraTheme

// =============================================================================
// Empty and offline states
// =============================================================================

/**
 * A centred placeholder: an icon (or a [symbol] such as an emoji) in a circle, the title and an
 * optional message. The button shows only when both actionLabel and onAction are set.
 */
@Composable
fun EmptyState(
    icon: ImageVector? = null,
    title: String,
    message: String? = null,
    symbol: String? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    val colors = VelvaraTheme.colors
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The badge appears when either an icon or a symbol is given. If both are set, the icon
        // wins and the symbol is ignored.
        if (icon != null || symbol != null) {
            Box(
                Modifier.size(56.dp).background(colors.accentSoft, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // In this branch the icon is null, so the outer check guarantees symbol is
                // non-null. orEmpty only satisfies the type checker.
                if (icon != null) Icon(icon, contentDescription = null, tint = colors.accent)
                else Text(symbol.orEmpty(), fontSize = 24.sp)
            }
        }
        Text(title, style = MaterialTheme.typography.titleMedium, color = colors.ink, textAlign = TextAlign.Center)
        message?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = colors.inkSoft, textAlign = TextAlign.Center)
        }
        // Both must be non-null. A label with no callback, or a callback with no label, shows no
        // button.
        if (actionLabel != null && onAction != null) {
            // fullWidth = false sizes the button to its text. The extra top padding adds 8 dp to
            // the column's 8 dp spacing, for 16 dp above the button.
            OutlineButton(text = actionLabel, onClick = onAction, fullWidth = false, modifier = Modifier.padding(top = 8.dp))
        }
    }
}

/** Shown instead of a screen's content when nothing loaded and the server is out of reach. */
@Composable
fun NoConnectionState(onRetry: () -> Unit) {
    // onRetry is handed over unchanged as the button's action.
    EmptyState(
        icon = Icons.Rounded.CloudOff,
        title = "Geen verbinding",
        message = "We kunnen de server nu niet bereiken. Controleer je internet en probeer het opnieuw.",
        actionLabel = "Opnieuw proberen",
        onAction = onRetry,
    )
}
