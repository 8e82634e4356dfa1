/*
 * Renders the profile card where the user picks favourite activities from chips and adds their
 * own. It reads ProfileUiState through the passed State and sends every change to
 * ProfileViewModel: toggleActivity for chips, setCustomActivity while typing and addCustomActivity
 * for the button. The updated list and text then come back through state.
 */
package info.velvara.app.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import info.velvara.app.ui.components.Kicker
import info.velvara.app.ui.components.TCard
import info.velvara.app.ui.components.TTextField

/**
 * FlowRow needs the ExperimentalLayoutApi opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LazyItemScope.FavoriteActivitiesItem(
    viewModel: ProfileViewModel,
    state: State<ProfileUiState>,
) {
    TCard {
        Kicker(text = "Favoriete bezigheden")
        Spacer(Modifier.height(8.dp))
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Chips follow the suggestions, then the user's own activities, and wrap onto new
            // lines; a chip is selected when its exact name is in activities.
            (activitySuggestions + state.value.activities).distinct().forEach { a ->
                val sel = a in state.value.activities
                // distinct() means a name that is both a suggestion and an activity shows as one
                // chip, and the match is case-sensitive. The label only capitalises the first
                // character for display, so "yoga" shows as "Yoga" but toggleActivity still
                // receives "yoga".
                FilterChip(
                    selected = sel,
                    onClick = { viewModel.toggleActivity(a) },
                    label = { Text(a.replaceFirstChar { it.titlecase() }) },
                    leadingIcon = if (sel) {
                        { Icon(Icons.Filled.Check, null, Modifier.size(16.dp)) }
                    } else null,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        // Add custom activity
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The field is controlled, so typed text appears only once setCustomActivity has
            // updated customActivity. weight(1f) gives the field the row width the button does not
            // use.
            TTextField(
                value = state.value.customActivity,
                onValueChange = viewModel::setCustomActivity,
                label = "Eigen bezigheid",
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(8.dp))
            // The button stays disabled while customActivity is empty or only whitespace, such as
            // "  ".
            TextButton(
                onClick = viewModel::addCustomActivity,
                enabled = state.value.customActivity.isNotBlank(),
            ) {
                Text("Toevoegen")
            }
        }
    }
}
