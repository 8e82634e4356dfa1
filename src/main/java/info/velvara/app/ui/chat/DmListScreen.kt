/*
 * Renders the direct-message list, driven by a DmListViewModel built from the container's chat
 * dependency. The screen reads newEmail, error, loading and contacts from the view model's
 * collected state. Typing goes to setNewEmail, and vm.load is handed to LoadWhenShownAgain. Both
 * the open button and each contact row pass an email string to onOpenDm, so the caller decides how
 * to navigate to a conversation.
 */
package info.velvara.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import info.velvara.app.di.AppContainer
import info.velvara.app.ui.LoadWhenShownAgain
import info.velvara.app.ui.viewModelFactory
import info.velvara.app.ui.components.BannerTone
import info.velvara.app.ui.components.EmptyState
import info.velvara.app.ui.components.InlineBanner
import info.velvara.app.ui.components.Kicker
import info.velvara.app.ui.components.LoadingBlock
import info.velvara.app.ui.components.PrimaryButton
import info.velvara.app.ui.components.TCard
import info.velvara.app.ui.components.TTextField
import info.velvara.app.ui.components.UserAvatar
import info.velvara.app.ui.components.formatIsoTime
import info.velvara.app.ui.theme.VelvaraTheme

/** Gesprekken-overzicht: start een nieuw DM via e-mail, of kies een recent gesprek. */
@Composable
fun DmListScreen(container: AppContainer, onBack: () -> Unit, onOpenDm: (String) -> Unit) {
    // viewModel with a factory returns the existing instance for this owner across recompositions,
    // so the factory lambda only builds a new DmListViewModel when none is stored yet.
    val vm: DmListViewModel = viewModel(factory = viewModelFactory { DmListViewModel(container.chat) })
    // Collection pauses while the lifecycle is below STARTED, and each new state value recomposes
    // the parts of the screen that read it.
    val state by vm.state.collectAsStateWithLifecycle()
    // load is passed as a lambda, so LoadWhenShownAgain decides when it runs rather than every
    // recomposition.
    LoadWhenShownAgain { vm.load() }

    Column(
        Modifier
            .fillMaxSize()
            .background(VelvaraTheme.colors.paper)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        // Header row with a back button that only calls onBack, next to the kicker and title
        // column.
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Terug") }
            Column {
                Kicker("Chat")
                Text("Berichten", style = MaterialTheme.typography.headlineMedium, color = VelvaraTheme.colors.ink)
            }
        }

        // Item order is fixed: the new-conversation card, then an optional error banner, then
        // exactly one of loading, empty or contacts.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 8.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                TCard {
                    Kicker("Nieuw gesprek")
                    Spacer(Modifier.height(8.dp))
                    TTextField(
                        value = state.newEmail,
                        onValueChange = vm::setNewEmail,
                        label = "E-mailadres",
                        placeholder = "vriend@school.nl",
                    )
                    Spacer(Modifier.height(10.dp))
                    PrimaryButton(
                        text = "Open gesprek",
                        onClick = { onOpenDm(state.newEmail.trim()) },
                        enabled = state.newEmail.contains("@"),
                        icon = Icons.Rounded.Send,
                    )
                }
            }

            // The error banner is added alongside the rest of the content, so an error can show
            // together with a loading block or a contact list.
            state.error?.let { item { InlineBanner(it, tone = BannerTone.ERROR) } }

            when {
                // Loading is checked first, so contacts already in state are hidden while a load
                // is running.
                state.loading -> item { LoadingBlock() }
                state.contacts.isEmpty() -> item {
                    EmptyState(
                        title = "Nog geen gesprekken",
                        message = "Start er een met het e-mailadres van je vriend(in) hierboven.",
                    )
                }
                else -> item {
                    // All contacts sit in one card inside a single lazy item, so every row is
                    // composed at once instead of lazily per contact.
                    TCard {
                        Kicker("Recente gesprekken")
                        // A contact with a null email still gets a row, but tapping it does
                        // nothing because let skips the null.
                        state.contacts.forEach { c ->
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable { c.email?.let(onOpenDm) }
                                    .padding(vertical = 9.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                UserAvatar(c.avatarUrl, c.naam, size = 40.dp)
                                Spacer(Modifier.width(10.dp))
                                // weight(1f) gives the text column the width left over after the
                                // avatar and timestamp, and the single-line ellipsis keeps long
                                // names from pushing the time off screen.
                                Column(Modifier.weight(1f)) {
                                    // The title falls back from naam to email to the fixed
                                    // "Gesprek" when both are null.
                                    Text(
                                        c.naam ?: c.email ?: "Gesprek",
                                        style = MaterialTheme.typography.titleSmall,
                                        color = VelvaraTheme.colors.ink,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                    // A contact with no last message shows a placeholder line
                                    // instead of an empty preview.
                                    Text(
                                        c.lastMessage ?: "Nog geen berichten",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = VelvaraTheme.colors.inkFaint,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                                // When formatIsoTime yields null, an empty string is shown so the
                                // row keeps its shape without a time.
                                Text(
                                    formatIsoTime(c.lastAt) ?: "",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = VelvaraTheme.colors.inkFaint,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
