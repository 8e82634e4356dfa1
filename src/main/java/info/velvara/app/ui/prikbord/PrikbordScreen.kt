/*
 * Builds the Prikbord screen in Compose. A view model, created from the app container's auth,
 * prikbord and roster services, publishes a state object that the screen collects and renders as a
 * header followed by a lazy list. User actions go back through the model, which each item
 * composable receives along with the current state. The composer's draft text lives in
 * screen-local remembered state, and clickableProfile adds profile navigation only when an email
 * is known.
 */
package info.velvara.app.ui.prikbord

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import info.velvara.app.di.AppContainer
import info.velvara.app.ui.viewModelFactory
import info.velvara.app.ui.components.Kicker
import info.velvara.app.ui.theme.VelvaraTheme

/**
 * Prikbord screen: a header with a back button, then a list with an optional
 * notice and error, the post composer and the posts (or a loading/empty item).
 */
@Composable
fun PrikbordScreen(container: AppContainer, onBack: () -> Unit, onOpenProfile: (String) -> Unit) {
    // viewModel returns the existing instance for the current owner, so this factory lambda runs
    // only when no model exists yet.
    val model: PrikbordViewModel = viewModel(
        factory = viewModelFactory {
            PrikbordViewModel(container.auth, container.prikbord, container.roster)
        },
    )
    // By default collectAsStateWithLifecycle collects only while the lifecycle is at least
    // STARTED, so state updates stop while the screen is in the background.
    val state by model.state.collectAsStateWithLifecycle()
    // The MutableState itself is passed on so the composer can both read and write it. Plain
    // remember keeps the text across recompositions but not across configuration changes.
    val draft = remember { mutableStateOf("") }

    // The background comes before the system-bar paddings, so the paper colour fills behind the
    // bars while the content stays inside them.
    Column(
        Modifier
            .fillMaxSize()
            .background(VelvaraTheme.colors.paper)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack, content = PrikbordScreenParts.backIcon)
            Column {
                Kicker("Crew")
                Text("Prikbord", color = VelvaraTheme.colors.ink, style = MaterialTheme.typography.headlineMedium)
            }
        }

        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 8.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The notice can be dismissed through the view model; errors are only shown.
            state.notice?.let { msg -> item { NoticeBannerItem(msg, model, state) } }
            state.error?.let { err -> item { ErrorBannerItem(err) } }

            // Post composer, backed by the remembered draft text.
            item { ComposerCardItem(state, draft, model) }

            // The spinner shows only before any posts exist. While posts are refreshing, the old
            // posts stay visible, and the empty item appears only when loading has finished with
            // no posts.
            if (state.loading && state.posts.isEmpty()) {
                item(content = PrikbordScreenParts.loadingItem)
            } else if (state.posts.isEmpty()) {
                item { EmptyStateItem(state) }
            } else {
                state.posts.forEachIndexed { i, dto ->
                    // Posts without an id get a key built from index, timestamp and hash.
                    val key = dto.id ?: "post-$i-${dto.timestamp}-${dto.hashCode()}"
                    // Because the fallback key contains the index, an id-less post that changes
                    // position gets a new key and loses its item state. For example, index 3 with
                    // timestamp 50 gives "post-3-50-" followed by its hash.
                    item(key = key) { PostItem(dto, model, onOpenProfile, state) }
                }
            }
        }
    }
}

/**
 * When the email is null the receiver is returned unchanged, so there is no click handling or
 * ripple.
 */
internal fun Modifier.clickableProfile(email: String?, onOpenProfile: (String) -> Unit): Modifier =
    if (email == null) this else clickable { onOpenProfile(email) }
