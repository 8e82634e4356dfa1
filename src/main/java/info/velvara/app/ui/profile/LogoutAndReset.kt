package info.velvara.app.ui.profile

import androidx.compose.runtime.MutableState

import info.velvara.app.di.AppContainer

// Logs out, ignoring any failure, then resets the logout flags.
internal suspend fun logoutAndReset(
    container: AppContainer,
    loggingOut: MutableState<Boolean>,
    confirmLogout: MutableState<Boolean>,
) {
    // Any failure is swallowed, so both flags below are always reset.
    runCatching { container.logout() }
    loggingOut.value = false
    confirmLogout.value = false
}
