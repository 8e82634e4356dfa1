/*
 * Provides the pieces of the profile screen, from header and banners to the photo card, lazy-list
 * sections, footer and logout dialog texts. The section wrappers take a plain ProfileUiState
 * snapshot and wrap it with rememberUpdatedState, because the item composables they call read
 * state.value. A photo flows from the picker into pickerUpload, which loads the bytes on the IO
 * dispatcher and passes them to uploadAvatar.
 */
package info.velvara.app.ui.profile

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import info.velvara.app.AppInfo
import info.velvara.app.ui.components.BannerTone
import info.velvara.app.ui.components.InlineBanner
import info.velvara.app.ui.components.Kicker
import info.velvara.app.ui.components.OutlineButton
import info.velvara.app.ui.components.TCard
import info.velvara.app.ui.components.UserAvatar
import info.velvara.app.ui.theme.VelvaraTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Kopregel: terug, titel en een knop naar de instellingen. */
@Composable
internal fun ProfileHeader(onBack: () -> Unit, onOpenSettings: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Terug") }
        // weight(1f) lets the title take the free width, pushing the settings button to the right
        // edge.
        Column(Modifier.weight(1f)) {
            Kicker("Jij")
            Text("Profiel", style = MaterialTheme.typography.headlineLarge, color = VelvaraTheme.colors.ink)
        }
        IconButton(onClick = onOpenSettings) { Icon(Icons.Rounded.Settings, contentDescription = "Instellingen") }
    }
}

/** De laatste melding van het profiel; sluiten wist hem. */
@Composable
internal fun NoticeBanner(notice: String, vm: ProfileViewModel, state: ProfileUiState) {
    // Tone follows noticeError alone, so a notice without the error flag shows as success.
    InlineBanner(notice, tone = if (state.noticeError) BannerTone.ERROR else BannerTone.SUCCESS, onDismiss = vm::dismissNotice)
}

/** Profielfoto met de knop die de fotokiezer opent; één upload tegelijk. */
@Composable
internal fun PhotoSection(onPick: () -> Unit, state: ProfileUiState) {
    TCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            UserAvatar(state.user?.avatarUrl, state.user?.naam, size = 64.dp)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(state.user?.displayName.orEmpty(), style = MaterialTheme.typography.titleMedium, color = VelvaraTheme.colors.ink)
                Text(state.user?.email.orEmpty(), style = MaterialTheme.typography.bodySmall, color = VelvaraTheme.colors.inkFaint)
            }
        }
        Spacer(Modifier.height(10.dp))
        // While uploading, the label changes to progress text and the button cannot be pressed
        // again.
        OutlineButton(
            text = if (state.uploading) "Foto uploaden…" else "Profielfoto wijzigen",
            icon = Icons.Rounded.PhotoCamera,
            onClick = onPick,
            enabled = !state.uploading,
        )
    }
}

/**
 * rememberUpdatedState keeps one State object across recompositions and swaps in each new
 * snapshot, so ProfileInfoItem reads the latest values through state.value.
 */
@Composable
internal fun LazyItemScope.ProfileInfoSection(vm: ProfileViewModel, state: ProfileUiState) =
    ProfileInfoItem(vm, rememberUpdatedState(state)).invoke(this)

/**
 * Same wrapping as above, so the bike card reads the latest state.
 */
@Composable
internal fun LazyItemScope.BikeSection(vm: ProfileViewModel, state: ProfileUiState) =
    BikeCardItem(vm, rememberUpdatedState(state))

/**
 * Same wrapping, here for the favourite activities item.
 */
@Composable
internal fun LazyItemScope.PreferencesSection(vm: ProfileViewModel, state: ProfileUiState) =
    FavoriteActivitiesItem(vm, rememberUpdatedState(state))

/** De opslaanknop voor klas, richting, bio en bezigheden. */
@Composable
internal fun LazyItemScope.SaveSection(vm: ProfileViewModel, state: ProfileUiState) =
    SaveProfileItem(vm, rememberUpdatedState(state))

/** Schoolverificatie met de link naar het dashboard. */
@Composable
internal fun LazyItemScope.SchoolSection(context: Context, state: ProfileUiState) =
    with(SchoolCardItem(context, rememberUpdatedState(state))) { Content() }

@Composable
internal fun ProfileFooter() {
    // Version text comes from AppInfo.VERSION_NAME, centred across the full width.
    Text(
        "Velvara · versie ${AppInfo.VERSION_NAME}",
        style = MaterialTheme.typography.bodySmall,
        color = VelvaraTheme.colors.inkFaint,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
    )
}

/**
 * Each dialog slot is its own composable so it can fill an AlertDialog title, text or button.
 */
@Composable internal fun LogoutDialogTitle() = Text("Uitloggen?")

@Composable internal fun LogoutDialogText() = Text("Je kunt daarna gewoon weer inloggen.")

@Composable internal fun LogoutConfirmLabel() = Text("Uitloggen")

@Composable internal fun LogoutCancelLabel() = Text("Annuleren")

/** Leest de gekozen foto als JPEG (buiten de UI-thread) en uploadt hem. */
internal suspend fun pickerUpload(vm: ProfileViewModel, context: Context, uri: Uri) {
    // withContext suspends until the bytes are ready, so the upload never starts before loading
    // ends.
    val bytes = withContext(Dispatchers.IO) { loadAvatarBytes(context, uri) }
    // When no bytes come back, nothing is uploaded and no notice is set here.
    if (bytes != null) vm.uploadAvatar(bytes)
}
