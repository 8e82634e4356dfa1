package info.velvara.app.ui.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Logout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import info.velvara.app.ui.components.TCard

/** Kaart met uitloggen; de rij vraagt eerst om bevestiging. */
class SettingsLogoutItem(private val confirmLogout: MutableState<Boolean>) {
  /** De kaart met de uitlogrij, als verbrekende actie getoond. */
  @Composable
  fun LazyItemScope.Item() =
    TCard(contentPadding = PaddingValues(0.dp)) {
      // The click only raises confirmLogout. Nothing is cleared here. destructive = true shows the
      // row as a breaking action.
      SettingsRow(
        Icons.Rounded.Logout,
        "Uitloggen",
        "Sessie en cache wissen",
        onClick = remember { { confirmLogout.value = true } },
        destructive = true,
      )
    }
}
