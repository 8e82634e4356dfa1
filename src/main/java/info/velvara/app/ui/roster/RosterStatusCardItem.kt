/*
 * Shows where the pupil's roster is linked from, with school and klas underneath.
 * RosterStatusCardItem forwards the roster from the shared UI state. RosterStatusCard also
 * collects the session from the container, so it recomposes on session changes as well as roster
 * changes. The linked platform is looked up in rosterPlatforms by id. The subtitle joins school
 * name and klas, and falls back to a prompt when both are missing.
 */
package info.velvara.app.ui.roster

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import info.velvara.app.data.api.dto.RosterStateDto
import info.velvara.app.data.auth.SessionState
import info.velvara.app.di.AppContainer
import info.velvara.app.ui.components.Kicker
import info.velvara.app.ui.components.TCard
import info.velvara.app.ui.theme.VelvaraTheme

internal class RosterStatusCardItem(
    private val container: AppContainer,
    private val state: State<RosterUiState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        RosterStatusCard(roster = state.value.roster, container = container)
    }
}

/** Where the roster comes from now, with the signed-in pupil's klas. */
@Composable
internal fun RosterStatusCard(roster: RosterStateDto?, container: AppContainer) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // klas updates only while the screen is visible.
    val session by container.sessionState.collectAsStateWithLifecycle()
    // Klas comes only from a LoggedIn session. Any other session state, or a blank klas, yields
    // null, so no "klas" fragment is shown.
    val klas = (session as? SessionState.LoggedIn)?.user?.klas?.takeIf { it.isNotBlank() }
    // The linked check is inside the predicate, so an unlinked roster, a null roster, or a
    // platform id not in rosterPlatforms all give null. The heading then reads "Nog geen rooster
    // gekoppeld".
    val platform = rosterPlatforms.firstOrNull { roster?.linked == true && it.id == roster.platform }
    TCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.CalendarMonth, contentDescription = null, tint = VelvaraTheme.colors.accent)
            Spacer(Modifier.width(8.dp))
            Kicker("Je rooster")
        }
        Spacer(Modifier.height(6.dp))
        Text(
            text = platform?.let { "Gekoppeld via ${it.name}" } ?: "Nog geen rooster gekoppeld",
            color = VelvaraTheme.colors.ink,
            style = MaterialTheme.typography.titleLarge,
        )
        // With school S and klas 4B the line reads "S · klas 4B", and with only a klas it reads
        // "klas 4B". With neither, the joined string is empty, and ifBlank replaces it with the
        // prompt to pick a platform.
        Text(
            text = listOfNotNull(roster?.schoolName, klas?.let { "klas $it" }).joinToString(" · ")
                .ifBlank { "Kies hieronder je roosterplatform." },
            color = VelvaraTheme.colors.inkSoft,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
