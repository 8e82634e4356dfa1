/*
 * Returns the view model's testAlarm as a callback, remembered until viewModel changes.
 */
package info.velvara.app.ui.alarm

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun rememberTestAlarm(viewModel: AlarmSettingsViewModel): () -> Unit =
    remember(viewModel) { viewModel::testAlarm }
