package info.velvara.app.ui.samen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** The SamenScreen `item {}` block for [NoCrewCard]; tells it whether the user already has crews. */
class SamenNoCrewCardItem(
    private val onOpenCrewCreate: () -> Unit,
    private val onOpenCrewJoin: () -> Unit,
    private val state: State<SamenUiState>,
) {
    /**
     * The flag is true when the user has at least one crew, so NoCrewCard can tell a new user from
     * a returning one.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) { NoCrewCard(!state.value.crews.isEmpty(), onOpenCrewCreate, onOpenCrewJoin) }
}
