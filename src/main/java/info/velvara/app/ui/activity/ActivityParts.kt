package info.velvara.app.ui.activity

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import info.velvara.app.ui.theme.VelvaraTheme

/** Terugknop met de titel van het scherm. */
@Composable
internal fun BackRow(onBack: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack, content = ComposableSingletons.lambda1)
        Spacer(Modifier.width(4.dp))
        Text("Status en acties", color = VelvaraTheme.colors.ink, style = MaterialTheme.typography.titleLarge)
    }
}

/** Kop boven de lijst met recente acties. */
@Composable
internal fun LazyItemScope.EventsHeader() = ComposableSingletons.lambda2(this)

/** Lege lijst: nog geen acties vastgelegd. */
@Composable
internal fun LazyItemScope.EmptyEvents() = ComposableSingletons.lambda3(this)
