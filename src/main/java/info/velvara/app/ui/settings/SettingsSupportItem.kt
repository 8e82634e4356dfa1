/*
 * Builds the support card of six rows. Two rows open screens through callbacks from the caller,
 * and one starts an update check through the app container. Two open site pages by path through
 * CustomTabsHelper. The last only sets a confirmation flag owned by the caller, as the logout card
 * does; showing the confirmation and resetting the flag happen outside this card.
 */
package info.velvara.app.ui.settings

import android.content.Context

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material.icons.rounded.DeleteForever
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.PrivacyTip
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import info.velvara.app.di.AppContainer
import info.velvara.app.platform.browser.CustomTabsHelper
import info.velvara.app.ui.components.TCard

/** Kaart met bug melden, app-updates, privacy, voorwaarden, over de app en account verwijderen. */
class SettingsSupportItem(
  private val onOpenBugReport: () -> Unit,
  private val container: AppContainer,
  private val context: Context,
  private val onOpenAbout: () -> Unit,
  private val confirmDeleteAccount: MutableState<Boolean>,
) {
  /** De kaart met de sprongen naar schermen en links; account verwijderen vraagt eerst om bevestiging. */
  @Composable
  fun LazyItemScope.Item() =
    TCard(contentPadding = PaddingValues(0.dp)) {
      SettingsRow(
        Icons.Rounded.BugReport,
        "Bug melden",
        "Er ging iets mis? Laat het weten",
        onClick = onOpenBugReport,
      )
      // The click lambda is remembered with container as key, so it is rebuilt only when a
      // different container is passed in; each tap calls updates.check(true).
      SettingsRow(
        Icons.Rounded.Refresh,
        "App-updates",
        "Je hebt 2.0.0-beta13 · controleren op een nieuwe versie",
        onClick = remember(container) { { container.updates.check(true) } },
      )
      // openPath gets only the context and a path, and building the full page address is left to
      // that helper. Keying remember on context rebuilds the lambda when the context changes.
      SettingsRow(
        Icons.Rounded.PrivacyTip,
        "Privacy",
        "Hoe we met je gegevens omgaan",
        onClick = remember(context) { { CustomTabsHelper.openPath(context, "/privacy") } },
      )
      SettingsRow(
        Icons.Rounded.VerifiedUser,
        "Voorwaarden",
        "De afspraken van Velvara",
        onClick = remember(context) { { CustomTabsHelper.openPath(context, "/voorwaarden") } },
      )
      SettingsRow(
        Icons.Rounded.Info,
        "Over Velvara",
        "Versie en uitleg",
        onClick = onOpenAbout,
      )
      // This row only sets the caller's flag to true; the deletion itself is not started here.
      SettingsRow(
        Icons.Rounded.DeleteForever,
        "Account verwijderen",
        "Met bevestiging per e-mail",
        onClick = remember { { confirmDeleteAccount.value = true } },
      )
    }
}
