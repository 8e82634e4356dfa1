/*
 * Builds the app's two outlined text fields on Material 3's OutlinedTextField. Both share the
 * colour set from fieldColors and the same 14 dp rounded shape, so they look alike side by side.
 * TTextField passes most parameters straight through and turns the optional label, placeholder and
 * icon into slots only when they are non-null. TPasswordField holds no visibility state of its
 * own: the caller keeps visible and flips it in onToggleVisible, and the field switches both its
 * masking and its eye icon from that one flag.
 */
package info.velvara.app.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import info.velvara.app.ui.theme.VelvaraTheme

// =============================================================================
// Text fields
// =============================================================================

@Composable
private fun fieldColors(): TextFieldColors {
    // Reads the theme, so this must run during composition. Focused and unfocused text and
    // container colours are identical, so focus changes only the border, the label and the leading
    // icon.
    val c = VelvaraTheme.colors
    // Colours not named here, such as the error, disabled and trailing-icon colours, keep the
    // library defaults.
    return OutlinedTextFieldDefaults.colors(
        focusedTextColor = c.ink,
        unfocusedTextColor = c.ink,
        focusedContainerColor = c.surfaceRaised,
        unfocusedContainerColor = c.surfaceRaised,
        cursorColor = c.accent,
        focusedBorderColor = c.accent,
        unfocusedBorderColor = c.lineStrong,
        focusedLabelColor = c.accent,
        unfocusedLabelColor = c.inkFaint,
        focusedPlaceholderColor = c.inkFaint,
        unfocusedPlaceholderColor = c.inkFaint,
        focusedLeadingIconColor = c.inkSoft,
        unfocusedLeadingIconColor = c.inkFaint,
    )
}

/**
 * The app's text field, full width unless [modifier] says otherwise. keyboardOptions defaults to
 * [keyboardType] and [imeAction]; [onImeAction] runs on the keyboard's action key.
 */
@Composable
fun TTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String? = null,
    placeholder: String? = null,
    modifier: Modifier = Modifier.fillMaxWidth(),
    leadingIcon: ImageVector? = null,
    singleLine: Boolean = true,
    minLines: Int = 1,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Default,
    keyboardOptions: KeyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
    onImeAction: (() -> Unit)? = null,
) {
    // A null label, placeholder or icon becomes a null slot, so the field reserves no space for
    // it. onAny sends every IME action (Done, Next, Search and so on) to the same callback.
    // Without a callback, KeyboardActions.Default keeps the keyboard's own behaviour. A caller who
    // passes keyboardOptions directly overrides keyboardType and imeAction, because those two only
    // feed the default.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = label?.let { { Text(it) } },
        placeholder = placeholder?.let { { Text(it) } },
        leadingIcon = leadingIcon?.let { { Icon(it, contentDescription = null) } },
        singleLine = singleLine,
        minLines = minLines,
        keyboardOptions = keyboardOptions,
        keyboardActions = if (onImeAction != null) KeyboardActions(onAny = { onImeAction() }) else KeyboardActions.Default,
        shape = RoundedCornerShape(14.dp),
        colors = fieldColors(),
    )
}

/** A password field whose eye button calls [onToggleVisible]; [visible] shows the plain text. */
@Composable
fun TPasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    visible: Boolean,
    onToggleVisible: () -> Unit,
    label: String = "Wachtwoord",
) {
    // Always full width and single line, with a Password keyboard and a Done key. No
    // keyboardActions are set, so Done keeps the default behaviour.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        leadingIcon = { Icon(Icons.Rounded.Lock, contentDescription = null) },
        trailingIcon = {
            IconButton(onClick = onToggleVisible) {
                // The icon shows the action a tap will take, not the current state. For example,
                // with visible = false the text is masked and the open-eye "tonen" icon appears.
                Icon(
                    if (visible) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                    contentDescription = if (visible) "Wachtwoord verbergen" else "Wachtwoord tonen",
                )
            }
        },
        singleLine = true,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
        shape = RoundedCornerShape(14.dp),
        colors = fieldColors(),
    )
}
