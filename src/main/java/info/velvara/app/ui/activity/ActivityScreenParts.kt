package info.velvara.app.ui.activity

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.History
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import info.velvara.app.ui.components.EmptyState
import info.velvara.app.ui.components.SectionHeader
import info.velvara.app.ui.theme.VelvaraTheme

/**
 * Vaste stukken van het activiteiten-scherm: de terugpijl, de kop boven de acties en de lege lijst.
 */
internal object ActivityScreenParts {
    /**
     * The theme color is read when the icon is composed, so a theme change still shows.
     */
    val backIcon: @Composable () -> Unit = 
        { Icon(imageVector = Icons.Rounded.ArrowBack, contentDescription = "Terug", tint = VelvaraTheme.colors.ink) }


    /**
     * Needs a LazyItemScope receiver, so it only fits as item content in a lazy list.
     */
    val eventsHeader: @Composable LazyItemScope.() -> Unit = 
        { SectionHeader("Laatste acties") }


    /**
     * Icon and texts are fixed.
     */
    val emptyEvents: @Composable LazyItemScope.() -> Unit = 
        { EmptyState(icon = Icons.Rounded.History, title = "Nog geen acties", message = "Zodra je iets opslaat of wijzigt, staat het hier. Handig als je wilt terugzoeken wat er is gebeurd.") }

}
