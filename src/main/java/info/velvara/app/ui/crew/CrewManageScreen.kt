/*
 * Builds the crew management screen: it collects CrewViewModel's state as a Compose State and
 * draws a LazyColumn whose items appear or hide based on that state and on flags remembered here.
 * Actions such as create, join, rename, leave, code rotation, size change and join cancellation go
 * to the view model. Their results come back only through the collected state, as notice, error,
 * loading and activeCrew. The create/join mode flags are also handed to MyCrewsCardItem, and the
 * rename and leave dialogs sit outside the list, so they overlay it.
 */
package info.velvara.app.ui.crew

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import info.velvara.app.di.AppContainer
import info.velvara.app.ui.components.TTextField
import info.velvara.app.ui.components.VelvaraButton
import info.velvara.app.ui.theme.VelvaraTheme
import info.velvara.app.ui.theme.VelvaraType
import info.velvara.app.ui.viewModelFactory

@Composable
fun CrewManageScreen(
    container: AppContainer,
    mode: String? = null,
    initialCode: String = "",
    onBack: () -> Unit,
) {
    // The factory lambda runs only when the ViewModelStoreOwner has no CrewViewModel yet, so a
    // later recomposition with a different container keeps the existing instance.
    val vm: CrewViewModel = viewModel(factory = viewModelFactory {
        CrewViewModel(container.auth, container.crews)
    })
    // The State object itself is kept, not only its value, because InviteCardItem and
    // MyCrewsCardItem take it directly while this function reads it through the delegate below.
    val uiState = vm.state.collectAsStateWithLifecycle()
    val state: CrewUiState by uiState
    val context = LocalContext.current

    // The mode decides the opening form only on first composition, since remember has no key:
    // "create" opens the create form, "join" the join form, and null or any other string opens
    // neither.
    val createOpen = remember { mutableStateOf(mode == "create") }
    val joinOpen = remember { mutableStateOf(mode == "join") }
    // These delegates read and write the same MutableState objects passed to MyCrewsCardItem, so a
    // write made there shows up in isCreate and isJoin here.
    var isCreate by createOpen
    var isJoin by joinOpen
    var showRename by remember { mutableStateOf(false) }
    var showLeave by remember { mutableStateOf(false) }

    var createName by remember { mutableStateOf("") }
    // initialCode only seeds the field once; a new initialCode on recomposition does not replace
    // what is already typed.
    var joinCode by remember { mutableStateOf(initialCode) }
    var renameValue by remember { mutableStateOf("") }
    var editName by remember { mutableStateOf("") }
    // Held as a MutableState rather than a delegate so that InviteCardItem receives the holder and
    // edits the same value.
    val inviteEmail = remember { mutableStateOf("") }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(VelvaraTheme.colors.paper)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentPadding = PaddingValues(20.dp, 8.dp, 20.dp, 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Header
        item {
            // c is the theme colour set, read inside each item lambda because item content is its
            // own composable scope.
            val c = VelvaraTheme.colors
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(40.dp).clip(RoundedCornerShape(12.dp))
                        .background(c.surface).clickable(onClick = onBack),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = c.ink)
                }
                Spacer(Modifier.width(12.dp))
                // The weight lets the title take the remaining row width after the 40dp back box
                // and 12dp spacer.
                Text("Crews", style = VelvaraType.headline(), color = c.ink,
                    modifier = Modifier.weight(1f))
            }
        }

        // School verification gate
        if (!state.schoolVerified && !state.loading) {
            // The card shows only when the state reports the school as unverified and no load is
            // running, so it stays hidden while loading is true.
            item {
                SchoolVerificationCard(context)
            }
        }

        // Notice / Error
        state.notice?.let { notice ->
            item {
                val c = VelvaraTheme.colors
                Column {
                    Text(notice, style = VelvaraType.body, color = c.ink,
                        modifier = Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp)).background(c.accentSoft).padding(16.dp))
                    // The rotated code is drawn only inside the notice item, so if notice is null
                    // a rotatedCode value is not shown at all.
                    if (!state.rotatedCode.isNullOrBlank()) {
                        Text("Nieuwe crewcode: ${state.rotatedCode}",
                            style = VelvaraType.caption, color = c.green)
                    }
                }
            }
        }
        state.error?.let { error ->
            item {
                val c = VelvaraTheme.colors
                Text(error, style = VelvaraType.body, color = c.red,
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp)).background(c.surface).padding(16.dp))
            }
        }

        // Active crew section
        state.activeCrew?.let { crew ->
            item {
                val c = VelvaraTheme.colors
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Column(
                        modifier = Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp)).background(c.surface).padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Text("Actieve crew", style = VelvaraType.caption, color = c.inkFaint)
                        Text(crew.name, style = VelvaraType.headline(), color = c.ink)
                        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                            // Shows the count against the cap, for example memberCount 3 and
                            // sizeCap 8 give "3/8 leden".
                            Text("${crew.memberCount}/${crew.sizeCap} leden",
                                style = VelvaraType.caption, color = c.inkFaint)
                            Text("Uw rol: ${crew.myRole}",
                                style = VelvaraType.caption, color = c.green)
                        }
                    }
                    // The dialog field is seeded with the current crew name before the dialog
                    // opens, so editing starts from the existing name.
                    OutlinedButton(
                        onClick = { renameValue = crew.name; showRename = true },
                        enabled = !state.loading,
                        modifier = Modifier.fillMaxWidth().height(44.dp),
                        shape = RoundedCornerShape(12.dp),
                    ) { Text("Hernoem crew") }
                    // Leaving does not call the view model here; it only opens the confirmation
                    // dialog handled at the end of this function.
                    Button(
                        onClick = { showLeave = true },
                        enabled = !state.loading,
                        modifier = Modifier.fillMaxWidth().height(44.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = c.red, contentColor = c.surface
                        ),
                    ) { Text("Verlaat crew") }
                }
            }
            item {
                OutlinedButton(
                    onClick = { vm.rotateCode() },
                    enabled = !state.loading,
                    modifier = Modifier.fillMaxWidth().height(44.dp),
                    shape = RoundedCornerShape(12.dp),
                ) { Text("Roteer uitnodigingscode") }
            }
            // with makes the new InviteCardItem the receiver, so Item() is called on that instance
            // with the shared vm, email holder and state.
            item { with(InviteCardItem(vm, inviteEmail, uiState)) { Item() } }
        }

        // My crews, with a switch on every row that is not the active crew
        item { MyCrewsCardItem(uiState, vm, createOpen, joinOpen)(this) }

        // Mode selection
        item {
            val c = VelvaraTheme.colors
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp)).background(c.surface).padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // The two mode buttons keep the forms exclusive: choosing one clears the other.
                // Both can still be false at start, after Annuleer, or after a submit. Unlike most
                // actions, these buttons are not disabled during loading.
                Button(
                    onClick = { isCreate = true; isJoin = false },
                    modifier = Modifier.weight(1f).height(44.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (isCreate) c.green else c.surface,
                        contentColor = if (isCreate) c.surface else c.ink,
                    ),
                ) { Text("Crew maken", style = VelvaraType.caption) }
                Button(
                    onClick = { isJoin = true; isCreate = false },
                    modifier = Modifier.weight(1f).height(44.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (isJoin) c.green else c.surface,
                        contentColor = if (isJoin) c.surface else c.ink,
                    ),
                ) { Text("Crew deelnemen", style = VelvaraType.caption) }
            }
        }

        // Create form
        if (isCreate) {
            item {
                val c = VelvaraTheme.colors
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp)).background(c.surface).padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // take(40) cuts input to its first 40 characters, so a pasted 50-character
                    // name keeps only 40. The join and rename fields apply the same cap.
                    TTextField(
                        value = createName,
                        onValueChange = { createName = it.take(40) },
                        label = "Crewnaam",
                        keyboardType = KeyboardType.Text,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The size text and slider appear only once settings are present. The draft
                    // size lives in the view model, and toInt truncates the slider float, so 5.9
                    // becomes 5.
                    state.settings?.let { s ->
                        Text("Crewgrootte: ${state.crewSize} leden",
                            style = VelvaraType.caption, color = c.inkFaint)
                        Slider(
                            value = state.crewSize.toFloat(),
                            onValueChange = { vm.setDraftCrewSize(it.toInt()) },
                            valueRange = s.crewSizeMin.toFloat()..s.crewSizeMax.toFloat(),
                            enabled = !state.loading,
                        )
                    }
                    OutlinedButton(
                        onClick = { isCreate = false },
                        enabled = !state.loading,
                        shape = RoundedCornerShape(12.dp),
                        modifier = Modifier.fillMaxWidth().height(44.dp),
                    ) { Text("Annuleer") }
                    // The name is trimmed before use. The enabled check uses isNotBlank, so an
                    // all-space name already disables the button and the empty guard is only a
                    // backstop. The form closes right after vm.create is called, but createName is
                    // kept, so reopening shows the previous text.
                    VelvaraButton(
                        text = "Crew maken",
                        onClick = {
                            val name = createName.trim()
                            if (name.isEmpty()) return@VelvaraButton
                            vm.create(name)
                            isCreate = false
                        },
                        enabled = createName.isNotBlank() && !state.loading,
                    )
                }
            }
        }

        // Join form
        if (isJoin) {
            item {
                val c = VelvaraTheme.colors
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp)).background(c.surface).padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    TTextField(
                        value = joinCode,
                        onValueChange = { joinCode = it.take(40) },
                        label = "Crewcode",
                        keyboardType = KeyboardType.Text,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The pending-request hint and its cancel button appear only when no load is
                    // running. That cancel button has no enabled flag of its own and also closes
                    // the join form.
                    if (state.pendingJoin && !state.loading) {
                        Text("Aanvraag aanwezig. Les bij, dien een nieuwe aanvraag in of annuleer.",
                            style = VelvaraType.caption, color = c.inkFaint)
                        OutlinedButton(
                            onClick = { vm.cancelJoinRequest(); isJoin = false },
                            shape = RoundedCornerShape(12.dp),
                            modifier = Modifier.fillMaxWidth().height(44.dp),
                        ) { Text("Annuleer aanvraag") }
                    }
                    OutlinedButton(
                        onClick = { isJoin = false },
                        enabled = !state.loading,
                        shape = RoundedCornerShape(12.dp),
                        modifier = Modifier.fillMaxWidth().height(44.dp),
                    ) { Text("Annuleer") }
                    // Only letters and digits are sent, so "ab-12 cd" becomes "ab12cd". The
                    // enabled check runs on the raw text, so "---" enables the button, yet filters
                    // to empty and the guard returns without joining.
                    VelvaraButton(
                        text = "Dien aanvraag in",
                        onClick = {
                            val code = joinCode.filter { it.isLetterOrDigit() }
                            if (code.isEmpty()) return@VelvaraButton
                            vm.join(code)
                            isJoin = false
                        },
                        enabled = joinCode.isNotBlank() && !state.loading,
                    )
                }
            }
        }

        // Footer
        item {
            val c = VelvaraTheme.colors
            Column(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp)).background(c.surface).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Static notice text; nothing in it depends on state.
                Text("Prikbord blijft anoniem en postlocatie-gedekt ondanks gedeelde opkomst.",
                    style = VelvaraType.caption, color = c.inkFaint)
                Text("Alleen actieve crewleden zien afgegeven vrij-signalen.",
                    style = VelvaraType.caption, color = c.inkFaint)
            }
        }
    }

    // Rename dialog
    if (showRename) {
        // Saving trims the name and calls rename only when something remains; an empty result just
        // closes the dialog. Dismissing leaves renameValue as typed, but the rename button
        // overwrites it with the crew name on the next open.
        AlertDialog(
            onDismissRequest = { showRename = false },
            confirmButton = {
                TextButton(onClick = {
                    val name = renameValue.trim()
                    if (name.isNotEmpty()) vm.rename(name)
                    showRename = false
                }) { Text("Opslaan") }
            },
            dismissButton = {
                TextButton(onClick = { showRename = false }) { Text("Annuleer") }
            },
            title = { Text("Hernoem crew") },
            text = {
                TTextField(
                    value = renameValue,
                    onValueChange = { renameValue = it.take(40) },
                    label = "Nieuwe naam",
                )
            },
            containerColor = VelvaraTheme.colors.surface,
        )
    }

    // Leave dialog
    if (showLeave) {
        // The dialog is closed before vm.leave is called, so it is gone whatever the call does.
        AlertDialog(
            onDismissRequest = { showLeave = false },
            confirmButton = {
                TextButton(onClick = {
                    showLeave = false
                    vm.leave()
                }) { Text("Verlaten") }
            },
            dismissButton = {
                TextButton(onClick = { showLeave = false }) { Text("Blijf") }
            },
            title = { Text("Verlaat crew?") },
            text = {
                val name = state.activeCrew?.name ?: "deze crew"
                Text("Je verlaat $name. Je kunt later opnieuw deelnemen met de code.")
            },
            containerColor = VelvaraTheme.colors.surface,
        )
    }
}
