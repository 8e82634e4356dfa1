package info.velvara.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import info.velvara.app.ui.components.TCard

/** Kaart waarvan de inhoud uit [SettingsHeaderContent] komt, met het viewmodel en de schermstatus. */
class SettingsHeaderItem(
  private val viewModel: SettingsViewModel,
  private val state: State<SettingsUiState>,
) {
  /** De kaart met de inhoud van [SettingsHeaderContent]. */
  @Composable
  fun LazyItemScope.Item() =
    TCard { with(SettingsHeaderContent(viewModel, state)) { invoke() } }
}
