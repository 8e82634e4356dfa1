package info.velvara.app.ui.settings

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import info.velvara.app.ui.components.TCard

/**
 * Only callable inside a lazy list item; the caller owns the state, launcher and file name passed
 * through.
 */
@Composable
internal fun LazyItemScope.BugReportCardItem(
    viewModel: BugReportViewModel,
    state: State<BugReportUiState>,
    picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    fileName: MutableState<String?>,
) {
    TCard {
        BugReportColumnContent(viewModel, state, picker, fileName)
    }
}
