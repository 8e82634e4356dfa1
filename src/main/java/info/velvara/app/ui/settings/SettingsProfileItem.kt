/*
 * Builds a settings card of seven rows that each call one of the constructor's callbacks when
 * tapped. The caller supplies all navigation as lambdas and the screen state as a State, so the
 * card keeps no state of its own. It reads only the current user from that state, to fill the
 * profile row's subtitle. Item is an extension on LazyItemScope, so it is called from inside a
 * lazy list item.
 */
package info.velvara.app.ui.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.StarOutline
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

import info.velvara.app.ui.components.TCard

/** Kaart met de sprongen naar profiel, meldingen, wekker, rooster, Feit of Fabel, huiswerk en activiteit. */
class SettingsProfileItem(
  private val onOpenProfile: () -> Unit,
  private val onOpenNotifications: () -> Unit,
  private val onOpenAlarm: () -> Unit,
  private val onOpenRoster: () -> Unit,
  private val onOpenFof: () -> Unit,
  private val onOpenHomework: () -> Unit,
  private val onOpenActivity: () -> Unit,
  private val state: State<SettingsUiState>,
) {
  /** De kaart met een rij per onderdeel; de profielrij toont de naam van de gebruiker als die bekend is. */
  @Composable
  fun LazyItemScope.Item() =
    TCard(contentPadding = PaddingValues(0.dp)) {
      // Reading state.value inside the composable makes the card recompose when the state holds a
      // new SettingsUiState, so the profile subtitle follows the user.
      val user = state.value.user
      // If user is null, or its naam is, the subtitle falls back to the fixed text.
      SettingsRow(
        Icons.Rounded.Person,
        "Profiel",
        user?.naam ?: "Je gegevens",
        onClick = onOpenProfile,
      )
      // The remaining rows pass their callbacks on unchanged, so each row keeps the same lambda
      // instance on every recomposition without remember.
      SettingsRow(
        Icons.Rounded.Notifications,
        "Meldingen",
        "Meldingen en categorieën",
        onClick = onOpenNotifications,
      )
      SettingsRow(
        Icons.Rounded.DarkMode,
        "Wekker & stil",
        "Wekker en stil tijdens les",
        onClick = onOpenAlarm,
      )
      SettingsRow(
        Icons.Rounded.CalendarMonth,
        "Rooster koppelen",
        "Zermelo, Somtoday of Magister",
        onClick = onOpenRoster,
      )
      SettingsRow(
        Icons.Rounded.StarOutline,
        "Feit of Fabel",
        "Stem op de stelling van vandaag",
        onClick = onOpenFof,
      )
      SettingsRow(
        Icons.Rounded.Description,
        "Huiswerk",
        "Uit je afsprakenlijst en van je klas",
        onClick = onOpenHomework,
      )
      SettingsRow(
        Icons.Rounded.History,
        "Status en acties",
        "Wat is er gebeurd en wat staat open",
        onClick = onOpenActivity,
      )
    }
}
