package info.velvara.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import info.velvara.app.ui.components.Kicker
import info.velvara.app.ui.components.TCard
import info.velvara.app.ui.theme.VelvaraTheme

/** Kopregel met de terugknop, een kicker en een titel; zonder die twee die van de instellingen. */
@Composable
internal fun SettingsTopBar(onBack: () -> Unit, kicker: String = "Jij", title: String = "Instellingen") {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Terug") }
        Column {
            Kicker(kicker)
            Text(title, style = MaterialTheme.typography.headlineLarge, color = VelvaraTheme.colors.ink)
        }
    }
}

/** Kaart zonder binnenrand waarin rijen onder elkaar staan. */
@Composable
internal fun SettingsGroup(content: @Composable ColumnScope.() -> Unit) = TCard(contentPadding = PaddingValues(0.dp), content = content)

/** Ondertitel van de rij Meldingen: de hoofdschakelaar van het account. */
internal fun notificationSummary(state: SettingsUiState): String =
    if (state.user?.pushNotificationsEnabled == true) "Aan" else "Uit"
