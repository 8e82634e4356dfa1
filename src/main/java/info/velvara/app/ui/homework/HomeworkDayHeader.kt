/*
 * Renders a day group's heading row in a lazy list, with the group's label on the left and its
 * homework count on the right.
 */
package info.velvara.app.ui.homework

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import info.velvara.app.ui.theme.VelvaraTheme

/**
 * Dag-koptekst plus het aantal items met huiswerk op die dag.
 */
@Composable
fun LazyItemScope.HomeworkDayHeader(group: HomeworkDayUi) {
    // Because of SpaceBetween, the two texts sit at opposite edges, and bottom alignment keeps the
    // smaller count level with the title's bottom.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom,
    ) {
        Text(
            text = group.label,
            style = MaterialTheme.typography.titleMedium,
            color = VelvaraTheme.colors.ink,
        )
        // Counts only items whose hasHomework is true, so a day with five items of which two have
        // homework shows "2 huiswerk", and an empty day shows "0 huiswerk".
        Text(
            text = "${group.items.count { it.hasHomework }} huiswerk",
            style = MaterialTheme.typography.labelSmall,
            color = VelvaraTheme.colors.inkFaint,
        )
    }
}
