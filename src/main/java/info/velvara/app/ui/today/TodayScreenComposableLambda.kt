package info.velvara.app.ui.today

import androidx.compose.runtime.Composable
import info.velvara.app.di.AppContainer

/** Composable lambda that runs [TodayScreen] again with the same arguments. */
internal fun todayScreenComposableLambda(
    container: AppContainer,
    onOpenSchedule: () -> Unit,
    onOpenSamen: () -> Unit,
    onOpenPack: () -> Unit,
    onOpenRoster: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenOvDachten: () -> Unit,
    onOpenRijdag: () -> Unit,
    onOpenChangelog: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenProfile: () -> Unit,
    onOpenActivity: () -> Unit,
): @Composable () -> Unit = {
    TodayScreen(
        container = container,
        onOpenSchedule = onOpenSchedule,
        onOpenSamen = onOpenSamen,
        onOpenPack = onOpenPack,
        onOpenRoster = onOpenRoster,
        onOpenSettings = onOpenSettings,
        onOpenOvDachten = onOpenOvDachten,
        onOpenRijdag = onOpenRijdag,
        onOpenChangelog = onOpenChangelog,
        onOpenNotifications = onOpenNotifications,
        onOpenProfile = onOpenProfile,
        onOpenActivity = onOpenActivity,
    )
}
