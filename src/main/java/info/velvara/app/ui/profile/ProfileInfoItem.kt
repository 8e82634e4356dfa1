/*
 * Renders the profile's "Over jou" card with fields for klas, reisrichting and bio, each showing
 * its ProfileUiState value and passing each edit to the matching ProfileViewModel setter, whose
 * state update flows back on the next recomposition.
 */
package info.velvara.app.ui.profile

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import info.velvara.app.ui.components.Kicker
import info.velvara.app.ui.components.TCard
import info.velvara.app.ui.components.TTextField

/**
 * Implements the composable function type directly, so it can be passed as item content. State is
 * read through state inside invoke, so each recomposition sees the current ProfileUiState.
 */
internal class ProfileInfoItem(
    private val viewModel: ProfileViewModel,
    private val state: State<ProfileUiState>,
) : @Composable (LazyItemScope) -> Unit {

    /**
     * Reading state.value during composition subscribes this item to state changes.
     */
    @Composable override fun invoke(scope: LazyItemScope) {
        TCard {
            Kicker("Over jou")
            // Spacers set the vertical gaps: 8.dp under the kicker and 10.dp between fields.
            Spacer(Modifier.height(8.dp))
            // remember keyed on viewModel keeps one callback object across recompositions.
            TTextField(
                value = state.value.klas,
                onValueChange = remember(viewModel) { viewModel::setKlas },
                label = "Klas",
                placeholder = "4V2",
            )
            Spacer(Modifier.height(10.dp))
            TTextField(
                value = state.value.richting,
                onValueChange = remember(viewModel) { viewModel::setRichting },
                label = "Reisrichting",
                placeholder = "fiets, lopen of ov",
            )
            Spacer(Modifier.height(10.dp))
            // With singleLine off and minLines 3, the bio wraps and stays three lines tall even
            // when empty.
            TTextField(
                value = state.value.bio,
                onValueChange = remember(viewModel) { viewModel::setBio },
                label = "Bio (max 200 tekens)",
                placeholder = "Vertel iets over jezelf",
                singleLine = false,
                minLines = 3,
            )
        }
    }
}
