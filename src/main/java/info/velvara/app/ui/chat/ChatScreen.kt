/*
 * Builds one ChatViewModel per conversation, collects its state, and draws a header, a lazy list
 * of banners, date separators and bubbles, an attachment chip and a composer. Taps go straight to
 * view-model methods. A file picked through the system picker is handed to handlePickedFile on a
 * coroutine from the composition's scope. The list is rebuilt from the current state on each pass,
 * and a separate effect scrolls to the end whenever the message count changes.
 */
package info.velvara.app.ui.chat

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import info.velvara.app.data.repo.SocketState
import info.velvara.app.di.AppContainer
import info.velvara.app.ui.components.BannerTone
import info.velvara.app.ui.components.InlineBanner
import info.velvara.app.ui.components.Kicker
import info.velvara.app.ui.components.Pill
import info.velvara.app.ui.components.TTextField
import info.velvara.app.ui.theme.VelvaraTheme
import info.velvara.app.ui.viewModelFactory
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * Crew chat ([crewId]) or a direct message thread ([dmThreadId], the peer's email): messages by
 * day, the lock and connection state, and a composer with an attachment.
 */
@Composable
fun ChatScreen(
    container: AppContainer,
    crewId: String?,
    dmThreadId: String?,
    onBack: () -> Unit,
    onOpenThread: (String) -> Unit,
) {
    // The key uses dmThreadId and falls back to crewId when it is null. Each conversation
    // therefore gets its own view model in the same owner, and switching threads does not reuse
    // the previous one.
    val vm: ChatViewModel = viewModel(
        key = "chat-${dmThreadId ?: crewId}",
        factory = viewModelFactory {
            // The factory runs only when no view model exists yet for this key. Later compositions
            // reuse the stored instance.
            ChatViewModel(container.auth, container.chat, container.socket, container.roster, crewId, dmThreadId)
        },
    )
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED.
    val state = vm.state.collectAsStateWithLifecycle()
    val ui = state.value
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // GetContent delivers null when the user cancels. The let then skips the handling, so nothing
    // is launched.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { scope.launch { handlePickedFile(context, it, vm) } }
    }
    val listState = rememberLazyListState()
    // Keep the newest message in view.
    LaunchedEffect(ui.messages.size) {
        // The scroll target is counted over all list items, not over the messages alone. Banners,
        // the empty text and date separators also occupy indices, so only totalItemsCount - 1
        // reaches the newest bubble.
        val count = listState.layoutInfo.totalItemsCount
        // An empty list is skipped, because index -1 is not a valid scroll target.
        if (count > 0) listState.scrollToItem(count - 1)
    }

    // imePadding keeps the composer above the soft keyboard. The status and navigation bar
    // paddings keep the header and the composer clear of the system bars.
    Column(
        Modifier.fillMaxSize().background(VelvaraTheme.colors.paper).statusBarsPadding().navigationBarsPadding().imePadding(),
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ChatScreenParts.backIcon)
            // The weighted title column takes the remaining width, which pushes the connection
            // pill to the end of the header.
            Column(Modifier.weight(1f)) {
                Kicker(ui.subtitle)
                Text(ui.title, style = MaterialTheme.typography.headlineMedium, color = VelvaraTheme.colors.ink)
            }
            // Every state other than CONNECTED shows a pill. DISCONNECTED reads "Offline" and
            // every other state reads "Verbinden…".
            if (ui.socketState != SocketState.CONNECTED) {
                Pill(text = if (ui.socketState == SocketState.DISCONNECTED) "Offline" else "Verbinden…")
            }
        }
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Only DISCONNECTED adds a banner with a reconnect action. Other unconnected states
            // show just the header pill.
            if (ui.socketState == SocketState.DISCONNECTED) {
                item {
                    InlineBanner(
                        "Nog geen verbinding met de chat.",
                        tone = BannerTone.WARNING,
                        actionLabel = "Opnieuw verbinden",
                        onAction = vm::retryConnection,
                    )
                }
            }
            if (ui.locked) {
                item { InlineBanner(ui.lockMessage ?: "Chat is nu op slot.", tone = BannerTone.WARNING) }
            }
            // noticeError selects the ERROR tone. Otherwise the notice is shown as SUCCESS, and it
            // can be dismissed through the view model.
            ui.notice?.let { notice ->
                item {
                    InlineBanner(notice, tone = if (ui.noticeError) BannerTone.ERROR else BannerTone.SUCCESS, onDismiss = vm::dismissNotice)
                }
            }
            // The empty text waits until loading has finished, so it does not appear while the
            // first messages are still on their way.
            if (ui.messages.isEmpty() && !ui.loading) {
                item { Text("Nog geen berichten", style = MaterialTheme.typography.bodyMedium, color = VelvaraTheme.colors.inkFaint) }
            }
            // lastDate lives inside the list-content lambda and starts at null on each rebuild.
            // For example, three messages on day A followed by one on day B give: separator A,
            // three bubbles, separator B, one bubble. A message whose timestamp does not parse
            // gets no separator and leaves lastDate unchanged.
            var lastDate: LocalDate? = null
            ui.messages.forEach { bubble ->
                val date = messageDate(bubble.dto.timestamp)
                if (date != null && date != lastDate) {
                    lastDate = date
                    item { with(DateSeparatorItem(date)) { Render() } }
                }
                item { with(MessageBubbleItem(bubble, onOpenThread, state)) { Render() } }
            }
        }
        // The chip for a chosen attachment sits between the list and the composer. Its close
        // button clears the attachment through the view model.
        ui.attachment?.let { a ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Pill(text = a.name ?: "bijlage")
                IconButton(onClick = vm::clearAttachment) { Icon(Icons.Rounded.Close, "Bijlage weghalen", tint = VelvaraTheme.colors.inkFaint) }
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The picker accepts any MIME type and is disabled whenever canCompose is false.
            IconButton(onClick = { picker.launch("*/*") }, enabled = ui.canCompose) {
                Icon(Icons.Rounded.AttachFile, "Bijlage toevoegen", tint = VelvaraTheme.colors.inkSoft)
            }
            // singleLine = false lets a message span several lines. While the chat is locked, the
            // placeholder says so.
            TTextField(
                value = ui.input,
                onValueChange = vm::setInput,
                placeholder = if (ui.locked) "Chat is op slot" else "Bericht",
                modifier = Modifier.weight(1f),
                singleLine = false,
            )
            // Send has its own flag, canSend, separate from canCompose, which gates the attachment
            // button.
            IconButton(onClick = vm::send, enabled = ui.canSend) {
                Icon(Icons.Rounded.Send, "Versturen", tint = VelvaraTheme.colors.accent)
            }
        }
    }
}
