/*
 * The shared frame for the sign-in screens, plus an "of" divider between sign-in methods.
 * AuthLayout puts the header and the caller's form in one scrolling column, inset clear of the
 * system bars and the keyboard.
 */
package info.velvara.app.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import info.velvara.app.ui.components.HandText
import info.velvara.app.ui.theme.VelvaraTheme

/**
 * Frame of the sign-in screens: a back arrow when [onBack] is set, the title with a handwritten
 * [subtitle] under it, then the scrolling form.
 */
@Composable
fun AuthLayout(
    title: String,
    subtitle: String,
    onBack: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Modifier order matters. The background is set before the inset paddings, so paper fills
    // behind the status and navigation bars. imePadding comes before verticalScroll, so the scroll
    // area shrinks when the keyboard opens and lower fields can still be scrolled into view. The
    // final padding applies to the scrolled content.
    Column(
        Modifier
            .fillMaxSize()
            .background(VelvaraTheme.colors.paper)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 16.dp),
    ) {
        if (onBack != null) {
            IconButton(onClick = onBack) { AuthLayoutIcons.backArrow() }
        } else {
            // Takes the place of the back button, so the title sits at about the same height with
            // or without one.
            Spacer(Modifier.height(48.dp))
        }
        Spacer(Modifier.height(24.dp))
        Text(title, style = MaterialTheme.typography.headlineLarge, color = VelvaraTheme.colors.ink)
        HandText(subtitle)
        Spacer(Modifier.height(24.dp))
        // Runs in this Column's scope, so the form can use column modifiers such as weight or
        // align.
        content()
    }
}

/** A thin line with "of" in the middle, between two ways to sign in. */
@Composable
fun OrDivider() {
    // The two weighted lines split the width left over after the text and the two 12 dp gaps, so
    // "of" stays centred.
    Row(
        Modifier.padding(vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.weight(1f).height(1.dp).background(VelvaraTheme.colors.line))
        Text("of", style = MaterialTheme.typography.labelMedium, color = VelvaraTheme.colors.inkFaint)
        Box(Modifier.weight(1f).height(1.dp).background(VelvaraTheme.colors.line))
    }
}
