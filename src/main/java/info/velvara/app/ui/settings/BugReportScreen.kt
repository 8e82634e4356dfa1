package info.velvara.app.ui.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import info.velvara.app.di.AppContainer
import info.velvara.app.ui.theme.VelvaraTheme
import info.velvara.app.ui.viewModelFactory
import kotlinx.coroutines.launch

/** Bug melden: omschrijving, naam, e-mail en een optionele screenshot. */
@Composable
fun BugReportScreen(container: AppContainer, onBack: () -> Unit) {
    val vm: BugReportViewModel = viewModel(factory = viewModelFactory { BugReportViewModel(container.users, container.auth) })
    val state = vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Naam van de gekozen screenshot; leeg zolang er geen is.
    val fileName = remember { mutableStateOf<String?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { pickScreenshot(vm, context, uri, fileName) }
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(VelvaraTheme.colors.paper)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { SettingsTopBar(onBack, kicker = "Hulp", title = "Bug melden") }
        state.value.notice?.let { notice -> item { with(BugReportNoticeItem(notice, vm, state)) { Content() } } }
        item { BugReportCardItem(vm, state, picker, fileName) }
    }
}
