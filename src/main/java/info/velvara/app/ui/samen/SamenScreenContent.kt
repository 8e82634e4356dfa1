/*
 * Chooses one of three layouts for the Samen screen from the current SamenUiState: skeleton
 * loading cards, a header with a no-connection retry, or a scrolling list. The list is built by
 * lazyContent, which reads the same State and adds a header, optional banners, a segment picker
 * and the body of the selected segment. User actions are passed down as callbacks, either the
 * navigation lambdas given by the caller or methods on SamenViewModel.
 */
package info.velvara.app.ui.samen

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import info.velvara.app.ui.components.LoadingCard
import info.velvara.app.ui.components.NoConnectionState

@Composable
internal fun BoxScope.SamenScreenContent(
    state: State<SamenUiState>,
    viewModel: SamenViewModel,
    onOpenCrewManage: () -> Unit,
    onOpenCrewCreate: () -> Unit,
    onOpenProfile: () -> Unit,
    context: Context,
    onOpenDm: (String) -> Unit,
    onOpenCrewJoin: () -> Unit,
    onOpenChat: (String) -> Unit,
    onOpenDmList: () -> Unit,
    onOpenPrikbord: () -> Unit,
    showInvite: MutableState<Boolean>,
) {
    // The skeleton appears only while no user has been loaded, so a refresh after a user exists
    // keeps the list on screen.
    if (state.value.loading && state.value.user == null) {
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            LoadingCard(lines = 3)
            LoadingCard(lines = 4)
            LoadingCard(lines = 3)
        }
    } else if (state.value.error != null && state.value.user == null) {
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().padding(20.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            SamenHeader(
                state = state.value,
                onSelectCrew = remember(viewModel) { viewModel::switchCrew },
                onOpenCrewManage = onOpenCrewManage,
                onOpenCrewCreate = onOpenCrewCreate,
                onOpenProfile = onOpenProfile,
            )
            // Retry calls viewModel.refresh(), which is expected to update state and move the
            // screen out of this branch.
            NoConnectionState(onRetry = remember(viewModel) { { viewModel.refresh() } })
        }
    } else {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = { lazyContent(viewModel = viewModel, onOpenCrewManage = onOpenCrewManage, onOpenCrewCreate = onOpenCrewCreate, onOpenProfile = onOpenProfile, state = state, context = context, onOpenDm = onOpenDm, showInvite = showInvite, onOpenCrewJoin = onOpenCrewJoin, onOpenChat = onOpenChat, onOpenDmList = onOpenDmList, onOpenPrikbord = onOpenPrikbord) }
        )
    }
}

/**
 * The items are added in a fixed order: header, then cache, school and notice banners when they
 * apply, then the segment picker and the segment body.
 */
private fun LazyListScope.lazyContent(viewModel: SamenViewModel, onOpenCrewManage: () -> Unit, onOpenCrewCreate: () -> Unit, onOpenProfile: () -> Unit, state: State<SamenUiState>, context: Context, onOpenDm: (String) -> Unit, showInvite: MutableState<Boolean>, onOpenCrewJoin: () -> Unit, onOpenChat: (String) -> Unit, onOpenDmList: () -> Unit, onOpenPrikbord: () -> Unit) {
    item { SamenHeaderItem(viewModel = viewModel, onOpenCrewManage = onOpenCrewManage, onOpenCrewCreate = onOpenCrewCreate, onOpenProfile = onOpenProfile, state = state) }
    if (state.value.fromCache) {
        item { SamenCacheBanner(onRetry = remember(viewModel) { { viewModel.refresh() } }) }
    }
    // Comparing with false means a null user or a null schoolVerified shows no banner.
    if (state.value.user?.schoolVerified == false) {
        item { SamenSchoolBanner(context = context) }
    }
    // A dismiss callback is given to the banner; clearing the notice in the view model removes
    // this item on the next pass.
    state.value.notice?.let { message ->
        item { SamenNoticeBanner(message = message, onDismiss = remember(viewModel) { { viewModel.dismissNotice() } }, state = state) }
    }
    item { SamenSegmentPicker(onSelect = remember(viewModel) { { segment: Int -> viewModel.setSegment(segment) } }, state = state) }
    // Segment 0 is the crew tab, 1 the chats tab, anything else the prikbord
    when (state.value.segment) {
        0 -> {
            item { SamenBikeCard(onOpenDm = onOpenDm, viewModel = viewModel, state = state, showInvite = showInvite) }
            // Without an active crew, a single create-or-join card replaces the live card, crew
            // chat and members list.
            if (state.value.activeCrewId == null) {
                item { SamenCrewCreateCard(onOpenCrewCreate = onOpenCrewCreate, onOpenCrewJoin = onOpenCrewJoin, state = state) }
            } else {
                item { SamenLiveCard(onOpenDm = onOpenDm, state = state) }
                item { SamenCrewChat(onOpenChat = onOpenChat, state = state) }
                // The members card opens the same invite dialog as the bike card.
                item { SamenCrewMembers(onInvite = remember(showInvite) { { showInvite.value = !showInvite.value } }, state = state) }
            }
            // The footer is added whether or not a crew is active.
            item { SamenCrewFooter(state = state) }
        }
        1 -> {
            item { SamenChatList(onOpenChat = onOpenChat, state = state, onOpenDm = onOpenDm, onOpenDmList = onOpenDmList, onOpenCrewCreate = onOpenCrewCreate, onOpenCrewJoin = onOpenCrewJoin) }
        }
        else -> {
            // Any segment other than 0 or 1, for example 2 or -1, lands here.
            item { SamenPrikbordList(viewModel = viewModel, onOpenPrikbord = onOpenPrikbord, state = state) }
        }
    }
}
