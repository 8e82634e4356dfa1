/*
 * Wraps each lazy-list entry of the Samen screen as a LazyItemScope composable. Most entries take
 * the State holder, not its value, and read state.value inside the item, so a state change
 * recomposes the item that reads it instead of rebuilding the list builder. Several entries hand
 * over to item objects, called either with the scope as an argument or through with(...) {
 * invoke() }. The file also holds the crew members card and the header, with its crew pill row.
 */
package info.velvara.app.ui.samen

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import info.velvara.app.ui.components.BannerTone
import info.velvara.app.ui.components.InlineBanner
import info.velvara.app.ui.components.Kicker
import info.velvara.app.ui.components.OfflineBanner
import info.velvara.app.ui.components.OutlineButton
import info.velvara.app.ui.components.Pill
import info.velvara.app.ui.components.TCard
import info.velvara.app.ui.components.UserAvatar
import info.velvara.app.ui.theme.VelvaraTheme

// The lazy-list items of SamenScreenContent. Where an item class already draws the
// part, the item hands over to it.

@Composable
internal fun LazyItemScope.SamenHeaderItem(
    viewModel: SamenViewModel,
    onOpenCrewManage: () -> Unit,
    onOpenCrewCreate: () -> Unit,
    onOpenProfile: () -> Unit,
    state: State<SamenUiState>,
) = SamenHeader(state.value, viewModel::switchCrew, onOpenCrewManage, onOpenCrewCreate, onOpenProfile)

/**
 * The retry callback is passed straight through, and lazyContent adds this item only while the
 * state says the data came from cache.
 */
@Composable
internal fun LazyItemScope.SamenCacheBanner(onRetry: () -> Unit) = OfflineBanner(onRetry = onRetry)

/**
 * A new SamenVerifyBannerItem is built from the context on each composition and invoked inside
 * this item scope.
 */
@Composable
internal fun LazyItemScope.SamenSchoolBanner(context: Context) = with(SamenVerifyBannerItem(context)) { invoke() }

/**
 * The tone follows noticeError: true shows the error style, and false shows the success style for
 * the same message text.
 */
@Composable
internal fun LazyItemScope.SamenNoticeBanner(message: String, onDismiss: () -> Unit, state: State<SamenUiState>) =
    InlineBanner(message, tone = if (state.value.noticeError) BannerTone.ERROR else BannerTone.SUCCESS, onDismiss = onDismiss)

/**
 * The highlighted label follows state.value.segment, and a tap only reports the new index through
 * onSelect.
 */
@Composable
internal fun LazyItemScope.SamenSegmentPicker(onSelect: (Int) -> Unit, state: State<SamenUiState>) =
    SegmentedControl(selected = state.value.segment, onSelect = onSelect)

/**
 * The showInvite holder is passed on as it is, so the item shares the same dialog flag that
 * SamenScreen reads to show the invite dialog.
 */
@Composable
internal fun LazyItemScope.SamenBikeCard(
    onOpenDm: (String) -> Unit,
    viewModel: SamenViewModel,
    state: State<SamenUiState>,
    showInvite: MutableState<Boolean>,
) = SamenBikeCardItem(onOpenDm, viewModel, state, showInvite)(this)

/**
 * The item object is called with this LazyItemScope, the same pattern used by the bike, live and
 * chat preview wrappers.
 */
@Composable
internal fun LazyItemScope.SamenCrewCreateCard(onOpenCrewCreate: () -> Unit, onOpenCrewJoin: () -> Unit, state: State<SamenUiState>) =
    SamenNoCrewCardItem(onOpenCrewCreate, onOpenCrewJoin, state)(this)

@Composable
internal fun LazyItemScope.SamenLiveCard(onOpenDm: (String) -> Unit, state: State<SamenUiState>) =
    SamenLiveCardItem(onOpenDm, state)(this)

@Composable
internal fun LazyItemScope.SamenCrewChat(onOpenChat: (String) -> Unit, state: State<SamenUiState>) =
    SamenChatPreviewItem(onOpenChat, state)(this)

/**
 * The state holder goes to the footer item, so the sync time is read at composition time inside
 * it.
 */
@Composable
internal fun LazyItemScope.SamenCrewFooter(state: State<SamenUiState>) = with(SamenSyncLineItem(state)) { invoke() }

/**
 * This wrapper passes on the crew chat, direct message and crew create/join callbacks together,
 * because the chat segment shows a no-crew card when no crew is active.
 */
@Composable
internal fun LazyItemScope.SamenChatList(
    onOpenChat: (String) -> Unit,
    state: State<SamenUiState>,
    onOpenDm: (String) -> Unit,
    onOpenDmList: () -> Unit,
    onOpenCrewCreate: () -> Unit,
    onOpenCrewJoin: () -> Unit,
) = with(SamenChatTabItem(onOpenChat, state, onOpenDm, onOpenDmList, onOpenCrewCreate, onOpenCrewJoin)) { invoke() }

/**
 * The view model itself is handed on, unlike most wrappers, so the prikbord item can reach the
 * post and delete actions.
 */
@Composable
internal fun LazyItemScope.SamenPrikbordList(viewModel: SamenViewModel, onOpenPrikbord: () -> Unit, state: State<SamenUiState>) =
    with(SamenPrikbordTabItem(viewModel, onOpenPrikbord, state)) { invoke() }

/** The crew's members, owners marked, with the invite action. */
@Composable
internal fun LazyItemScope.SamenCrewMembers(onInvite: () -> Unit, state: State<SamenUiState>) {
    // The state is read once here, so the count in the heading and the rows come from the same
    // snapshot.
    val ui = state.value
    TCard {
        // The count is the list size, so it matches the number of rows drawn below.
        Kicker("Leden · ${ui.members.size}")
        Spacer(Modifier.height(6.dp))
        for (member in ui.members) {
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                UserAvatar(member.email, member.naam, size = 34.dp)
                Spacer(Modifier.width(10.dp))
                Text(
                    member.naam ?: member.email ?: "Lid",
                    style = MaterialTheme.typography.titleSmall,
                    color = VelvaraTheme.colors.ink,
                    modifier = Modifier.weight(1f),
                )
                // The owner pill is added only when isCrewOwner is true, and a crew may have more
                // than one owner marked.
                if (member.isCrewOwner) Pill(text = "Eigenaar")
            }
        }
        Spacer(Modifier.height(8.dp))
        // The invite action comes from the caller. In lazyContent it toggles the same dialog flag
        // that the bike card uses.
        OutlineButton(text = "Uitnodigen", onClick = onInvite, icon = Icons.Rounded.PersonAdd)
    }
}

/** Title, the active crew with a picker for the user's other crews, and the profile avatar. */
@Composable
internal fun SamenHeader(
    state: SamenUiState,
    onSelectCrew: (String) -> Unit,
    onOpenCrewManage: () -> Unit,
    onOpenCrewCreate: () -> Unit,
    onOpenProfile: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Kicker("Samen")
                Text(state.crewLabel, style = MaterialTheme.typography.headlineMedium, color = VelvaraTheme.colors.ink)
            }
            // A null user still draws an avatar, with null email and name, and a tap always opens
            // the profile.
            UserAvatar(state.user?.email, state.user?.naam, modifier = Modifier.clickable(onClick = onOpenProfile))
        }
        Spacer(Modifier.height(8.dp))
        // The pill row scrolls sideways, so any number of crews fits without wrapping.
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            for (crew in state.crews) {
                val active = crew.crewId == state.activeCrewId
                Pill(
                    text = crew.name,
                    modifier = Modifier.clickable { crew.crewId?.let(onSelectCrew) },
                    color = if (active) VelvaraTheme.colors.onAccent else VelvaraTheme.colors.inkSoft,
                    bg = if (active) VelvaraTheme.colors.accent else VelvaraTheme.colors.chip,
                )
            }
            // The last pill depends on membership: with no crews it offers to create one, and
            // otherwise it opens crew management.
            if (state.crews.isEmpty()) {
                Pill(text = "Crew maken", modifier = Modifier.clickable(onClick = onOpenCrewCreate))
            } else {
                Pill(text = "Beheren", modifier = Modifier.clickable(onClick = onOpenCrewManage))
            }
        }
    }
}
