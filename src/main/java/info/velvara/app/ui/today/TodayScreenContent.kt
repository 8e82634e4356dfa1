package info.velvara.app.ui.today

import androidx.compose.runtime.Composable
import info.velvara.app.di.AppContainer

/** Composable lambda that shows [TodayScreen] with the given arguments. */
internal fun todayScreenContent(
    container: AppContainer,
    onOpenSchedule: () -> Unit,
    onOpenSamen: () -> Unit,
    onOpenPack: () -> Unit,
    onOpenRoster: () -> Unit,
    onOpenHomework: () -> Unit,
    onOpenFeitofabel: () -> Unit,
    onManageCrew: () -> Unit,
    onOpenAlarm: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenProfile: () -> Unit,
    onOpenActivity: () -> Unit,
    refreshTick: Int,
): @Composable () -> Unit = {
    TodayScreen(
        container = container,
        onOpenSchedule = onOpenSchedule,
        onOpenCrew = onOpenSamen,
        onOpenPack = onOpenPack,
        onOpenRoster = onOpenRoster,
        onOpenHomework = onOpenHomework,
        onOpenFeitofabel = onOpenFeitofabel,
        onManageCrew = onManageCrew,
        onOpenAlarm = onOpenAlarm,
        onOpenNotifications = onOpenNotifications,
        onOpenProfile = onOpenProfile,
        onOpenActivity = onOpenActivity,
        refreshTick = refreshTick,
    )
}
