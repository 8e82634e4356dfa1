/*
 * Draws the Samen screen's segment switch and the cards inside its segments: the bike-friend card,
 * the live crew list, the crew chat preview, the no-crew card, the chat and prikbord segments, and
 * the roster sync line. Each composable reads a SamenUiState snapshot and reports taps through
 * callbacks, so no card changes state itself. The one local state is the prikbord draft, which is
 * held in PrikbordTab and cleared by a callback that the post action is given. The chat lock flag
 * gates two things: it shows a lock line in the chat preview and replaces the prikbord composer
 * with a warning.
 */
package info.velvara.app.ui.samen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.DirectionsBike
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.Send
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import info.velvara.app.ui.components.BannerTone
import info.velvara.app.ui.components.InlineBanner
import info.velvara.app.ui.components.Kicker
import info.velvara.app.ui.components.OutlineButton
import info.velvara.app.ui.components.Pill
import info.velvara.app.ui.components.PrimaryButton
import info.velvara.app.ui.components.TCard
import info.velvara.app.ui.components.TTextField
import info.velvara.app.ui.components.UserAvatar
import info.velvara.app.ui.components.formatIsoDateTime
import info.velvara.app.ui.components.formatIsoTime
import info.velvara.app.ui.theme.VelvaraTheme

/**
 * Shown in place of the prikbord composer whenever state.chatLocked is true, so the chat lock also
 * gates posting.
 */
private const val PRIKBORD_LOCKED = "Het prikbord is alleen beschikbaar tijdens pauzes en vrije uren."

/** Crew, chat and prikbord segments; the index is the view model's segment. */
@Composable
internal fun SegmentedControl(selected: Int, onSelect: (Int) -> Unit) {
    // The grey track holds three labels of weight 1f each, so every segment gets a third of the
    // width whatever its text length.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(VelvaraTheme.colors.chip).padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The list order fixes the mapping: Crew is 0, Chat is 1 and Prikbord is 2, matching the
        // when in lazyContent. Reordering these labels changes which segment a tap selects. A
        // selected value outside 0..2 highlights no label.
        listOf("Crew", "Chat", "Prikbord").forEachIndexed { index, label ->
            val on = index == selected
            Text(
                label,
                style = MaterialTheme.typography.labelLarge,
                color = if (on) VelvaraTheme.colors.onAccent else VelvaraTheme.colors.inkSoft,
                textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                    .background(if (on) VelvaraTheme.colors.accent else VelvaraTheme.colors.chip)
                    .clickable { onSelect(index) }.padding(vertical = 10.dp),
            )
        }
    }
}

/** The bike friend: both departure times, a message to the friend, sync and invite. */
@Composable
internal fun BikeCard(state: SamenUiState, onOpenDm: (String) -> Unit, onInvite: () -> Unit, onSync: () -> Unit) {
    // This is null when there is no bike state or no primary friend, and either case takes the
    // empty-text branch and the Uitnodigen button.
    val friend = state.bike?.primaryFriend
    TCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.DirectionsBike, null, tint = VelvaraTheme.colors.accent)
            Spacer(Modifier.width(8.dp))
            Kicker("Samen fietsen")
        }
        Spacer(Modifier.height(8.dp))
        if (friend == null) {
            Text("Nog geen fietsmaatje. Nodig iemand uit om samen te fietsen.", style = MaterialTheme.typography.bodyMedium, color = VelvaraTheme.colors.inkSoft)
        } else {
            // Falls back from name to email to a fixed label, so a friend with neither still gets
            // a title line.
            Text(friend.friendName ?: friend.friendEmail ?: "Fietsmaatje", style = MaterialTheme.typography.titleMedium, color = VelvaraTheme.colors.ink)
            // Each known time gets its own prefix and missing ones are dropped. For example,
            // myTime "08:05" with friendTime "08:10" gives "Jij 08:05 · maatje 08:10", only myTime
            // gives "Jij 08:05", and neither time gives no line at all.
            val times = listOfNotNull(friend.myTime?.let { "Jij $it" }, friend.friendTime?.let { "maatje $it" })
            if (times.isNotEmpty()) Text(times.joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = VelvaraTheme.colors.inkFaint)
            friend.message?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = VelvaraTheme.colors.inkSoft) }
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The button is disabled while syncingBike is true, so repeated taps cannot start a
            // second sync before the first finishes. The same flag drives its spinner.
            OutlineButton(text = "Synchroniseer", onClick = onSync, icon = Icons.Rounded.Sync, loading = state.syncingBike, enabled = !state.syncingBike, modifier = Modifier.weight(1f))
            // The email, not the name, chooses the button. A friend who has a name but no email
            // still gets Uitnodigen instead of Bericht, because the message action needs an email
            // to open the conversation.
            val email = friend?.friendEmail
            if (email != null) {
                OutlineButton(text = "Bericht", onClick = { onOpenDm(email) }, icon = Icons.Rounded.Send, modifier = Modifier.weight(1f))
            } else {
                OutlineButton(text = "Uitnodigen", onClick = onInvite, icon = Icons.Rounded.PersonAdd, modifier = Modifier.weight(1f))
            }
        }
    }
}

/** Who in the crew is free right now; tapping a member opens a message. */
@Composable
internal fun LiveCard(state: SamenUiState, onOpenDm: (String) -> Unit) {
    TCard {
        // Uses the same crewLabel as the header title, followed by a marker for the current
        // moment.
        Kicker("${state.crewLabel} · nu")
        Spacer(Modifier.height(6.dp))
        // With an empty list only this line shows, because the loop below then draws no rows.
        if (state.liveMembers.isEmpty()) {
            Text("Nog geen live status van je crew.", style = MaterialTheme.typography.bodySmall, color = VelvaraTheme.colors.inkFaint)
        }
        for (member in state.liveMembers) {
            Row(
                Modifier.fillMaxWidth().clickable { member.email?.let(onOpenDm) }.padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                UserAvatar(member.email, member.naam, size = 34.dp)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    // Uses the same fallback order as the bike friend: name, then email, then a
                    // generic label.
                    Text(member.naam ?: member.email ?: "Lid", style = MaterialTheme.typography.titleSmall, color = VelvaraTheme.colors.ink)
                    // Subject and room are joined with a dot, skipping nulls. For example, vak
                    // "Wiskunde" with lokaal null gives "Wiskunde", and both null give an empty
                    // string, which hides the line.
                    val where = listOfNotNull(member.vak, member.lokaal).joinToString(" · ")
                    if (where.isNotEmpty()) Text(where, style = MaterialTheme.typography.bodySmall, color = VelvaraTheme.colors.inkFaint)
                }
                // A pill appears only when a status is set. Its text is lower-cased and then
                // capitalised, so "LES" shows as "Les".
                member.status?.let { status ->
                    val free = member in state.freeMembers
                    Pill(
                        text = status.lowercase().replaceFirstChar { it.titlecase() },
                        color = if (free) VelvaraTheme.colors.green else VelvaraTheme.colors.inkSoft,
                        bg = if (free) VelvaraTheme.colors.greenSoft else VelvaraTheme.colors.chip,
                    )
                }
            }
        }
    }
}

/** The last crew message, or the lock; tapping opens the crew chat. */
@Composable
internal fun ChatPreviewCard(state: SamenUiState, onOpen: () -> Unit) {
    // The whole card is the tap target and opens the chat even while it is locked. The lock line
    // only informs the user.
    TCard(onClick = onOpen) {
        Kicker("Crewchat")
        Spacer(Modifier.height(6.dp))
        val last = state.lastMessage
        // Without a last message a placeholder shows; otherwise the sender name, or "Iemand" when
        // the name is missing, is put before the body. The result is cut to two lines with an
        // ellipsis.
        Text(
            if (last == null) "Nog geen berichten" else "${last.name ?: "Iemand"}: ${last.body}",
            style = MaterialTheme.typography.bodyMedium,
            color = VelvaraTheme.colors.ink,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The lock row is added only when chatLocked is true. It uses the view model's lock
        // message when one is given, or a fixed fallback otherwise.
        if (state.chatLocked) {
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.Lock, null, tint = VelvaraTheme.colors.inkFaint)
                Spacer(Modifier.width(6.dp))
                Text(state.chatLockMessage ?: "Chat is nu op slot.", style = MaterialTheme.typography.bodySmall, color = VelvaraTheme.colors.inkFaint)
            }
        }
    }
}

/** Without an active crew: create one, or join (or pick) one. */
@Composable
internal fun NoCrewCard(hasCrews: Boolean, onOpenCrewCreate: () -> Unit, onOpenCrewJoin: () -> Unit) {
    TCard {
        Kicker("Crew")
        Spacer(Modifier.height(6.dp))
        // The caller passes hasCrews as crews.isNotEmpty(), so a user who has crews but none
        // active is told to pick one from the header pills.
        Text(
            if (hasCrews) "Kies bovenaan een crew, of start of zoek er een." else "Je zit nog niet in een crew.",
            style = MaterialTheme.typography.bodyMedium,
            color = VelvaraTheme.colors.ink,
        )
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlineButton(text = "Crew maken", onClick = onOpenCrewCreate, modifier = Modifier.weight(1f))
            OutlineButton(text = "Deelnemen", onClick = onOpenCrewJoin, modifier = Modifier.weight(1f))
        }
    }
}

/** The chat segment: the crew chat, then recent direct messages. */
@Composable
internal fun ChatTab(
    state: SamenUiState,
    onOpen: () -> Unit,
    onOpenDm: (String) -> Unit,
    onOpenDmList: () -> Unit,
    onOpenCrewCreate: () -> Unit,
    onOpenCrewJoin: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // A null activeCrewId swaps the crew chat preview for the create/join card. The direct
        // messages card below is drawn in both cases.
        if (state.activeCrewId == null) {
            NoCrewCard(state.crews.isNotEmpty(), onOpenCrewCreate, onOpenCrewJoin)
        } else {
            ChatPreviewCard(state, onOpen)
        }
        TCard {
            Kicker("Berichten")
            // Only the first five contacts, in the order the state holds them, are listed here.
            // The rest are reached through the "Alle gesprekken" button. With no contacts, the
            // card shows just its heading and that button.
            for (contact in state.contacts.take(5)) {
                Row(
                    Modifier.fillMaxWidth().clickable { contact.email?.let(onOpenDm) }.padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    UserAvatar(contact.email, contact.naam, size = 34.dp)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(contact.naam ?: contact.email ?: "Gesprek", style = MaterialTheme.typography.titleSmall, color = VelvaraTheme.colors.ink)
                        Text(contact.lastMessage ?: "", style = MaterialTheme.typography.bodySmall, color = VelvaraTheme.colors.inkFaint, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // formatIsoTime can return null, for example for a missing timestamp. An empty
                    // string then keeps the row layout without a time.
                    Text(formatIsoTime(contact.lastAt) ?: "", style = MaterialTheme.typography.labelSmall, color = VelvaraTheme.colors.inkFaint)
                }
            }
            Spacer(Modifier.height(8.dp))
            OutlineButton(text = "Alle gesprekken", onClick = onOpenDmList)
        }
    }
}

/** The prikbord segment: composer (280 characters, locked in lessons), then the latest posts. */
@Composable
internal fun PrikbordTab(
    state: SamenUiState,
    post: (String, () -> Unit) -> Unit,
    deletePost: (String) -> Unit,
    onOpenPrikbord: () -> Unit,
) {
    // The draft is held with remember, not rememberSaveable, so it survives recomposition but is
    // lost when this composable leaves the composition.
    var draft by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        TCard {
            Kicker("Prikbord")
            Spacer(Modifier.height(8.dp))
            // While locked, only the warning banner replaces the composer. The latest posts and
            // the open button below are still shown.
            if (state.chatLocked) {
                InlineBanner(PRIKBORD_LOCKED, tone = BannerTone.WARNING)
            } else {
                TTextField(
                    value = draft,
                    onValueChange = { if (it.length <= 280) draft = it },
                    placeholder = "Wat wil je delen?",
                    singleLine = false,
                    minLines = 2,
                )
                Row(Modifier.fillMaxWidth().padding(top = 8.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                    Text("${draft.length}/280", color = VelvaraTheme.colors.inkFaint, style = MaterialTheme.typography.labelSmall)
                    PrimaryButton(
                        "Plaatsen",
                        onClick = { post(draft) { draft = "" } },
                        enabled = draft.isNotBlank() && state.activeCrewId != null,
                        loading = state.actionLoading,
                        icon = Icons.Rounded.Send,
                        fullWidth = false,
                    )
                }
            }
        }
        // At most five posts are drawn, in state order. The full board is behind the button at the
        // end.
        for (p in state.posts.take(5)) {
            TCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(p.naam ?: "Crewlid", style = MaterialTheme.typography.titleSmall, color = VelvaraTheme.colors.ink)
                        Text(formatIsoDateTime(p.timestamp) ?: "", style = MaterialTheme.typography.labelSmall, color = VelvaraTheme.colors.inkFaint)
                    }
                    val id = p.id
                    // The delete icon appears only for posts with an id and an email that matches
                    // the user's email, ignoring case. With no user, the comparison is against
                    // null and never matches, so no icon shows.
                    if (id != null && p.email != null && p.email.equals(state.user?.email, ignoreCase = true)) {
                        IconButton(onClick = { deletePost(id) }) { Icon(Icons.Rounded.Delete, "Verwijderen", tint = VelvaraTheme.colors.inkFaint) }
                    }
                }
                // A post with null text still gets its card, with an empty body.
                Text(p.text.orEmpty(), style = MaterialTheme.typography.bodyMedium, color = VelvaraTheme.colors.ink)
            }
        }
        OutlineButton(text = "Open prikbord", onClick = onOpenPrikbord)
    }
}

/** When the roster behind these times was last fetched. */
@Composable
internal fun SamenSyncLine(state: SamenUiState) {
    Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
        // A blank syncTime, including one with only spaces, counts as never synced.
        Text(
            if (state.syncTime.isBlank()) "Rooster nog niet gesynchroniseerd" else "Rooster bijgewerkt om ${state.syncTime}",
            style = MaterialTheme.typography.labelSmall,
            color = VelvaraTheme.colors.inkFaint,
        )
    }
}
