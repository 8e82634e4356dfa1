/*
 * Small text pieces styled from VelvaraTheme. Kicker and HandText set their font family, weight
 * and size directly, while SectionHeader, Pill and IconPill use Material typography styles. Pill
 * and IconPill are stadium-shaped chips, and IconPill is the only clickable one. Default colours
 * are read from the theme at call time.
 */
package info.velvara.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import info.velvara.app.ui.theme.VelvaraTheme
import info.velvara.app.ui.theme.caveat
import info.velvara.app.ui.theme.spaceGrotesk

// =============================================================================
// Labels: Kicker, HandText, SectionHeader, Pill, IconPill
// =============================================================================

/** Small spaced label above a heading or card. */
@Composable
fun Kicker(text: String, color: Color = VelvaraTheme.colors.inkFaint) {
    // Fixed 11 sp text with 1.2 sp tracking. The text is shown exactly as passed, with no case
    // change here.
    Text(
        text = text,
        color = color,
        fontFamily = spaceGrotesk,
        fontWeight = FontWeight.SemiBold,
        fontSize = 11.sp,
        letterSpacing = 1.2.sp,
    )
}

/** A handwritten note in Caveat. */
@Composable
fun HandText(text: String, color: Color = VelvaraTheme.colors.accent, modifier: Modifier = Modifier) {
    // A line height just above the 22 sp font keeps multi-line handwritten notes tightly stacked.
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontFamily = caveat,
        fontWeight = FontWeight.Medium,
        fontSize = 22.sp,
        lineHeight = 24.sp,
    )
}

/** The heading above a group of cards. */
@Composable
fun SectionHeader(title: String) {
    // The larger top padding separates the header from what is above and keeps it close to its own
    // cards.
    Text(
        text = title,
        modifier = Modifier.padding(top = 8.dp, bottom = 2.dp),
        style = MaterialTheme.typography.titleMedium,
        color = VelvaraTheme.colors.ink,
    )
}

/** A short label on a rounded chip: [color] for the text, [bg] behind it. */
@Composable
fun Pill(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = VelvaraTheme.colors.accent,
    bg: Color = VelvaraTheme.colors.accentSoft,
) {
    // Modifier order matters. clip comes before background so the fill is rounded, and padding
    // comes after background so the coloured chip surrounds the text. RoundedCornerShape(50) means
    // 50 percent corners, which gives a full pill at any height. maxLines = 1 keeps long labels on
    // one line.
    Text(
        text = text,
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(bg)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = color,
        style = MaterialTheme.typography.labelMedium,
        maxLines = 1,
    )
}

/** A clickable chip with an icon before its label. */
@Composable
fun IconPill(icon: ImageVector, text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // clickable comes after clip so the ripple stays inside the rounded shape. It comes before
    // padding so the whole chip, padding included, responds to taps.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(VelvaraTheme.colors.chip)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description because the text beside it carries the meaning. Icon and
        // text share the inkSoft tint.
        Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = VelvaraTheme.colors.inkSoft)
        Text(text, style = MaterialTheme.typography.labelMedium, color = VelvaraTheme.colors.inkSoft)
    }
}
