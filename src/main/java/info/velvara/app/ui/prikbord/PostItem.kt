/*
 * Draws one prikbord post as a card: a header row with avatar, name and time, the post text below,
 * and a delete button only on the viewer's own post. Ownership comes from comparing the post's
 * email with state.myEmail. Tapping the avatar or the name column opens the profile for the post's
 * email. Delete hands the post id to the view model.
 */
package info.velvara.app.ui.prikbord

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import info.velvara.app.data.api.dto.PrikbordPostDto
import info.velvara.app.ui.components.TCard
import info.velvara.app.ui.components.UserAvatar
import info.velvara.app.ui.components.formatIsoDateTime
import info.velvara.app.ui.theme.VelvaraTheme

/** One post: the author (tap for a message), the time, the text, and a delete on one's own post. */
@Composable
internal fun LazyItemScope.PostItem(
    post: PrikbordPostDto,
    viewModel: PrikbordViewModel,
    onOpenProfile: (String) -> Unit,
    state: PrikbordUiState,
) {
    val mine = post.email != null && post.email.equals(state.myEmail, ignoreCase = true)
    TCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            UserAvatar(post.email, post.naam, Modifier.clickableProfile(post.email, onOpenProfile), size = 36.dp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f).clickableProfile(post.email, onOpenProfile)) {
                Text(post.naam ?: "Crewlid", style = MaterialTheme.typography.titleSmall, color = VelvaraTheme.colors.ink)
                Text(formatIsoDateTime(post.timestamp) ?: "", style = MaterialTheme.typography.labelSmall, color = VelvaraTheme.colors.inkFaint)
            }
            // Copied into a local so the null check smart-casts it for the click lambda.
            val id = post.id
            if (mine && id != null) {
                IconButton(onClick = { viewModel.delete(id) }, content = PrikbordScreenParts.deleteIcon)
            }
        }
        Spacer(Modifier.height(8.dp))
        // A null text shows as an empty body, not as "null".
        Text(post.text.orEmpty(), style = MaterialTheme.typography.bodyMedium, color = VelvaraTheme.colors.ink)
    }
}
