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
 * Composable lambdas zonder parameters die als gedeelde instanties in het activiteiten-scherm gebruikt worden.
 */
internal object ComposableSingletons {
    /**
     * The theme color is read when the icon is composed, so a theme change still shows even though
     * this one instance is shared.
     */
    val lambda1: @Composable () -> Unit = 
        { Icon(imageVector = Icons.Rounded.ArrowBack, contentDescription = "Terug", tint = VelvaraTheme.colors.ink) }


    /**
     * Needs a LazyItemScope receiver, so it only fits as item content in a lazy list.
     */
    val lambda2: @Composable LazyItemScope.() -> Unit = 
        { SectionHeader("Laatste acties") }


    /**
     * Icon and texts are fixed.
     */
    val lambda3: @Composable LazyItemScope.() -> Unit = 
        { EmptyState(icon = Icons.Rounded.History, title = "Nog geen acties", message = "Zodra je iets opslaat of wijzigt, staat het hier. Handig als je wilt terugzoeken wat er is gebeurd.") }

}
