package info.velvara.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable

/**
 * Calls [load] each time the screen shows again, e.g. back from a screen it opened; the first show
 * is left to the view model's own load.
 */
@Composable
fun LoadWhenShownAgain(load: () -> Unit) {
    val shownBefore = rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(Unit) { if (shownBefore.value) load() else shownBefore.value = true }
}
