package info.velvara.app.ui.roster

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import info.velvara.app.ui.components.TCard

/** List item holding the connect card for the given platform. */
@Composable
internal fun LazyItemScope.RosterConnectItem(
    info: PlatformInfo,
    context: Context,
) {
    // RosterConnectCard extends ColumnScope, so it can only be called inside TCard's column
    // content.
    TCard {
        RosterConnectCard(info, context)
    }
}
