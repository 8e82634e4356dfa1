package info.velvara.app.ui.fof

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import info.velvara.app.ui.components.Pill
import info.velvara.app.ui.theme.VelvaraTheme

/** Kopregel met terugknop, titel en optionele acties rechts. */
@Composable
internal fun HeaderBar(title: String, onBack: () -> Unit, trailing: @Composable () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack, content = `ComposableSingletons$FeitOfFabelScreenKt`.lambda_1)
        Spacer(Modifier.width(4.dp))
        Text(title, color = VelvaraTheme.colors.ink, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
        trailing()
    }
}

/** Label FEIT/FABEL in de kleur van het antwoord. */
@Composable
internal fun FofPill(label: String, color: Color) {
    Pill(text = label, color = color, bg = color.copy(alpha = 0.12f))
}

/** Inhoud van de indienkaart. */
@Composable
internal fun ColumnScope.FeitOfFabelCardContent(viewModel: FeitOfFabelViewModel, state: State<FofUiState>) {
    with(FeitOfFabelColumnContent(viewModel, state)) { Content() }
}
