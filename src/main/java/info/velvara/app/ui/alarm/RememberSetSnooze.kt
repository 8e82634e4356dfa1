/*
 * Returns the view model's setSnooze as a callback, remembered until viewModel changes.
 */
package info.velvara.app.ui.alarm

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun rememberSetSnooze(viewModel: AlarmSettingsViewModel): (Int) -> Unit =
    remember(viewModel) { viewModel::setSnooze }
