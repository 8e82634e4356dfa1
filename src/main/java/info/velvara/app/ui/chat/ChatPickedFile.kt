package info.velvara.app.ui.chat

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Leest een gekozen bijlage uit de content-resolver (IO) en geeft hem door
 * aan de viewmodel-upload. Leesfouten worden via de viewmodel gemeld.
 */
internal suspend fun handlePickedFile(context: Context, uri: Uri, vm: ChatViewModel) {
    // The file is read on IO so the calling thread never blocks on it.
    val file = withContext(Dispatchers.IO) { readFile(context, uri) }
    // A missing or blank error message falls back to a fixed text.
    file.fold(
        onSuccess = { picked -> vm.uploadAttachment(picked.bytes, picked.name, picked.mime) },
        onFailure = { error ->
            vm.reportFileError(error.message?.takeIf { it.isNotBlank() }
                ?: "Dit bestand kon niet worden gelezen.")
        },
    )
}
