/*
 * Draws the bottom navigation row from the bottomTabs list, one equal-width column per tab with an
 * icon above a one-line label. The caller passes currentRoute, which decides which tab is tinted
 * as selected, and onNavigate, which receives the tapped tab's route string; the composable keeps
 * no state of its own. The chatBadge flag adds a small dot to the "samen" icon, and the system
 * font scale switches both label text and size.
 */
package info.velvara.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import info.velvara.app.ui.theme.VelvaraTheme
import info.velvara.app.ui.theme.spaceGrotesk

// =============================================================================
// BottomBar
// =============================================================================

val bottomTabs = listOf(
    BottomTab("today", "Vandaag", Icons.Rounded.Home),
    BottomTab("schedule", "Rooster", Icons.Rounded.CalendarMonth),
    BottomTab("samen", "Samen", Icons.Rounded.Groups),
    BottomTab("alarm", "Wekker & stil", Icons.Rounded.DarkMode, "Wekker")
)

/**
 * Selection depends only on currentRoute, and a null route selects no tab. Example: "chat/42"
 * matches no route exactly but starts with "chat", so only "samen" is highlighted.
 */
@Composable
fun VelvaraBottomBar(
    currentRoute: String?,
    onNavigate: (String) -> Unit,
    chatBadge: Boolean = false
) {
    // With a large system font scale the short labels are used instead
    val fontScale = LocalDensity.current.fontScale
    // The comparison is strict: at a scale of exactly 1.3 the full labels stay at 10.5sp, while at
    // 1.5 shortLabel is shown at 9sp.
    val bigFont = fontScale > 1.3f
    Surface(color = VelvaraTheme.colors.paper, shadowElevation = 0.dp) {
        Column {
            // A 1dp divider is drawn above the tabs inside the same surface, so it sits on the
            // paper background.
            Box(Modifier.fillMaxWidth().height(1.dp).background(VelvaraTheme.colors.line))
            // navigationBarsPadding keeps the tabs clear of the system navigation bar while the
            // surface colour still fills the space behind it.
            Row(
                Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceAround,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The order of bottomTabs is the left-to-right order on screen.
                bottomTabs.forEach { tab ->
                    // Treat any chat/... route as "samen" for highlighting
                    val selected = tab.route == currentRoute ||
                        (tab.route == "samen" && currentRoute != null && currentRoute.startsWith("chat"))
                    // weight(1f) gives every tab the same width, so a long label is ellipsized
                    // rather than widening its tab. Because clickable comes before padding, the
                    // vertical padding is part of the touch area.
                    Column(
                        Modifier
                            .weight(1f)
                            .clickable { onNavigate(tab.route) }
                            .padding(vertical = 4.dp),
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // TopEnd alignment places the badge dot over the icon's top-right corner.
                        Box(contentAlignment = Alignment.TopEnd) {
                            Icon(
                                tab.icon,
                                contentDescription = tab.label,
                                modifier = Modifier.size(24.dp),
                                tint = if (selected) VelvaraTheme.colors.accent else VelvaraTheme.colors.inkFaint
                            )
                            // The dot appears only on the "samen" tab and shows whether or not
                            // that tab is selected.
                            if (chatBadge && tab.route == "samen") {
                                Box(
                                    Modifier
                                        .size(7.dp)
                                        .background(VelvaraTheme.colors.accent, CircleShape)
                                )
                            }
                        }
                        // Label colour and weight follow the same selected flag as the icon tint.
                        Text(
                            text = if (bigFont) tab.shortLabel else tab.label,
                            modifier = Modifier.padding(horizontal = 2.dp),
                            color = if (selected) VelvaraTheme.colors.ink else VelvaraTheme.colors.inkFaint,
                            fontSize = if (bigFont) 9.sp else 10.5.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                            fontFamily = spaceGrotesk,
                            // Ellipsize if even the chosen label doesn't fit on one line
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
}
