/*
 * Builds the About page of settings as a single scrolling column: a header with a back button, a
 * round brand badge with the tagline, the version and an update-check link, a description card, a
 * card of website links, and a closing note. Navigation and the update check are not handled here;
 * they run through the two callbacks the caller passes in. Each link passes a relative path to
 * CustomTabsHelper.openPath together with the Context read once at the top of composition.
 */
package info.velvara.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import info.velvara.app.platform.browser.CustomTabsHelper
import info.velvara.app.ui.components.HandText
import info.velvara.app.ui.components.Kicker
import info.velvara.app.ui.components.TCard
import info.velvara.app.ui.theme.VelvaraTheme
import info.velvara.app.ui.theme.anton

/**
 * Instellingen → Over. Bevat: logo, versie, en links naar de website (privacy, voorwaarden, hulp,
 * account verwijderen). Externe links openen via Custom Tabs.
 */
@Composable
fun AboutScreen(onBack: () -> Unit, onCheckForUpdates: () -> Unit) {
    // Read during composition because a CompositionLocal cannot be read inside the click lambdas,
    // which run outside composition; the lambdas capture this value instead.
    val context = LocalContext.current
    
    // Modifier order matters: background comes before the system-bar paddings so the paper colour
    // also fills behind the status and navigation bars, and verticalScroll comes before the inner
    // padding so that padding scrolls with the content instead of staying fixed.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(VelvaraTheme.colors.paper)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Back is only delegated to onBack; this screen keeps no navigation state of its own.
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Terug") }
            Column {
                Kicker("Over")
                Text("Velvara.info", style = MaterialTheme.typography.headlineLarge, color = VelvaraTheme.colors.ink)
            }
        }
        
        Spacer(Modifier.height(22.dp))

        // Branding sectie
        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // An 84 dp circle filled with the accent colour, with one centred glyph as the logo.
            Box(
                modifier = Modifier
                    .size(84.dp)
                    .background(VelvaraTheme.colors.accent, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Text("T", color = VelvaraTheme.colors.onAccent, fontSize = 52.sp, fontFamily = anton)
            }
            Spacer(Modifier.height(12.dp))
            HandText("je rooster, tussenuren en crew")
            // The version label is fixed text in this file, so it changes only when this line is
            // edited.
            Text("Versie 2.0.0-beta13 (14)", style = MaterialTheme.typography.labelSmall, color = VelvaraTheme.colors.inkFaint)
            // clickable is applied before padding, so the 8 dp top padding lies inside the tap
            // area and tapping just above the text still triggers onCheckForUpdates.
            Text("Controleren op updates", style = MaterialTheme.typography.titleSmall, color = VelvaraTheme.colors.accent, modifier = Modifier.clickable(onClick = onCheckForUpdates).padding(top = 8.dp))
        }

        Spacer(Modifier.height(24.dp))
        
        TCard {
            HandText("je rooster, tussenuren en crew")
            Spacer(Modifier.height(8.dp))
            Text("Je persoonlijke schoolrooster met velvara-overzicht.", style = MaterialTheme.typography.bodyMedium, color = VelvaraTheme.colors.ink)
            Spacer(Modifier.height(8.dp))
            Kicker("Gemaakt voor leerlingen", color = VelvaraTheme.colors.accent)
        }

        Spacer(Modifier.height(14.dp))

        // Links sectie
        TCard {
            Kicker("Links")
            Spacer(Modifier.height(6.dp))
            // Each entry pairs a visible label with a path relative to the website; this list
            // alone sets the order in which the rows appear.
            val links = listOf(
                "Privacybeleid" to "/privacy",
                "Voorwaarden" to "/voorwaarden",
                "Hulp en veelgestelde vragen" to "/help",
                "Account verwijderen" to "/account-verwijderen",
            )
            // Each row fills the width and applies clickable before its 9 dp vertical padding, so
            // the tap target covers the full row plus 18 dp of height, not just the text.
            links.forEach { (label, path) ->
                Text(
                    text = label,
                    style = MaterialTheme.typography.titleSmall,
                    color = VelvaraTheme.colors.accent,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { CustomTabsHelper.openPath(context, path) }
                        .padding(vertical = 9.dp)
                )
            }
        }
        
        Spacer(Modifier.height(14.dp))
        Text(
            "Gemaakt met zorg voor leerlingen die net even willen weten waar ze aan toe zijn.",
            style = MaterialTheme.typography.bodySmall,
            color = VelvaraTheme.colors.inkFaint,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center
        )
        // Trailing space so the final note does not sit against the bottom edge once scrolled to
        // the end.
        Spacer(Modifier.height(28.dp))
    }
}
