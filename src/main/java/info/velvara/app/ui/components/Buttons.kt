/*
 * Defines three button styles that share ButtonLabel for their spinner-or-icon-plus-label row,
 * plus a plain icon button. PrimaryButton and OutlineButton turn themselves off while loading.
 * VelvaraButton never shows a spinner and takes no modifier. Every button has a fixed height and
 * 16dp rounded corners.
 */
package info.velvara.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import info.velvara.app.ui.theme.VelvaraTheme

// =============================================================================
// Buttons
// =============================================================================

/** Spinner while loading, otherwise the icon when there is one; then the label. */
@Composable
private fun ButtonLabel(text: String, icon: ImageVector?, loading: Boolean, color: Color) {
    // Loading takes priority over the icon, so a button with an icon shows only the spinner while
    // loading.
    if (loading) {
        // The spinner is given the button's content colour explicitly, so it matches the label
        // rather than the theme's default spinner colour.
        CircularProgressIndicator(Modifier.size(18.dp), color = color, strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
    } else if (icon != null) {
        // The icon has no content description, so the label is what gets announced. Its tint
        // follows the button's content colour.
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
    }
    // The label stays on one line and ends in an ellipsis when it is too wide.
    Text(text, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/**
 * The filled accent button. While [loading] it shows a spinner beside the label and ignores taps.
 */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: ImageVector? = null,
    fullWidth: Boolean = true,
) {
    val colors = VelvaraTheme.colors
    // enabled and loading combine here. For example, enabled = true with loading = true gives a
    // disabled button, so repeated taps during the spinner do not call onClick again. The
    // container then drops to 40% accent.
    Button(
        onClick = onClick,
        enabled = enabled && !loading,
        modifier = modifier.then(if (fullWidth) Modifier.fillMaxWidth() else Modifier).height(50.dp),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = colors.accent,
            contentColor = colors.onAccent,
            disabledContainerColor = colors.accent.copy(alpha = 0.4f),
            disabledContentColor = colors.onAccent.copy(alpha = 0.8f),
        ),
    ) {
        // The spinner colour is onAccent, matching the label drawn on the accent fill.
        ButtonLabel(text, icon, loading, colors.onAccent)
    }
}

/** The outlined secondary button; [compact] makes it lower. */
@Composable
fun OutlineButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    fullWidth: Boolean = true,
    borderColor: Color = VelvaraTheme.colors.lineStrong,
    loading: Boolean = false,
    compact: Boolean = false,
) {
    val colors = VelvaraTheme.colors
    // The same rule applies here: loading disables the button. The border keeps borderColor even
    // while disabled, and the height is 38dp when compact, otherwise 48dp.
    OutlinedButton(
        onClick = onClick,
        enabled = enabled && !loading,
        modifier = modifier
            .then(if (fullWidth) Modifier.fillMaxWidth() else Modifier)
            .height(if (compact) 38.dp else 48.dp),
        shape = RoundedCornerShape(16.dp),
        border = BorderStroke(1.dp, borderColor),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.ink, disabledContentColor = colors.inkFaint),
    ) {
        ButtonLabel(text, icon, loading, colors.ink)
    }
}

/** Colour schemes of VelvaraButton. */
enum class VelvaraButtonVariant { Primary, Dark }

/** A button in one of the [VelvaraButtonVariant] colours, as wide as its label unless [fullWidth]. */
@Composable
fun VelvaraButton(
    text: String,
    onClick: () -> Unit,
    variant: VelvaraButtonVariant = VelvaraButtonVariant.Primary,
    leadingIcon: ImageVector? = null,
    enabled: Boolean = true,
    fullWidth: Boolean = false,
) {
    val colors = VelvaraTheme.colors
    // Primary uses accent with onAccent. Dark inverts the page, using ink as the fill and paper as
    // the text.
    val (container, content) = when (variant) {
        VelvaraButtonVariant.Primary -> colors.accent to colors.onAccent
        VelvaraButtonVariant.Dark -> colors.ink to colors.paper
    }
    // enabled is used as given, since this button has no loading state. Its disabled colours are
    // the chosen pair at 40% and 80% alpha.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = (if (fullWidth) Modifier.fillMaxWidth() else Modifier).height(48.dp),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = container,
            contentColor = content,
            disabledContainerColor = container.copy(alpha = 0.4f),
            disabledContentColor = content.copy(alpha = 0.8f),
        ),
    ) {
        // Loading is always false here, so only leadingIcon or the plain label can appear.
        ButtonLabel(text, leadingIcon, false, content)
    }
}

/** A plain icon button; [contentDescription] is what screen readers announce. */
@Composable
fun TIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = VelvaraTheme.colors.ink,
) {
    // The caller's modifier goes on the IconButton, so it sets the touch target, not the icon.
    IconButton(onClick = onClick, modifier = modifier) {
        Icon(icon, contentDescription = contentDescription, tint = tint)
    }
}
