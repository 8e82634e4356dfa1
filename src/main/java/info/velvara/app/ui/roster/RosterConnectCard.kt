/*
 * Shows a platform's connect card inside an enclosing column: an icon-and-kicker header row, the
 * platform description, and a tappable help line that opens the platform's help page. Because it
 * extends ColumnScope, it can only be called from a column-like container, as RosterConnectItem
 * does inside TCard.
 */
package info.velvara.app.ui.roster

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import info.velvara.app.platform.browser.CustomTabsHelper
import info.velvara.app.ui.components.Kicker
import info.velvara.app.ui.theme.VelvaraTheme

/** Card body: platform kicker, description and the "how do I find my iCal link" link. */
@Composable
internal fun ColumnScope.RosterConnectCard(
    info: PlatformInfo,
    context: Context,
) {
    // The row centres the icon vertically against the kicker text, so the two stay aligned even if
    // the kicker's line height differs from the icon size.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The description is null because the icon is decorative; the kicker beside it already
        // names the platform for accessibility services.
        Icon(
            imageVector = Icons.Rounded.CalendarMonth,
            contentDescription = null,
            tint = VelvaraTheme.colors.accent,
        )
        Spacer(Modifier.width(8.dp))
        Kicker(info.name)
    }
    // The description uses the softer ink colour so it reads as secondary to the kicker above it.
    Text(
        text = info.description,
        color = VelvaraTheme.colors.inkSoft,
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(8.dp))
    // The help line is plain text made clickable rather than a button; since padding follows
    // clickable in the chain, the 6dp vertical padding is part of the tap area.
    Text(
        text = "Hoe vind ik mijn iCal-link?",
        modifier = Modifier
            // Opens the platform's help page in a custom tab
            .clickable { CustomTabsHelper.openPath(context, info.helpPath) }
            .padding(vertical = 6.dp),
        color = VelvaraTheme.colors.accent,
        style = MaterialTheme.typography.labelLarge,
    )
}
