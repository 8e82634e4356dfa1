package info.velvara.app.ui.chat

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.IOException

/**
 * Reads a picked attachment whole: its display name, MIME type and bytes. Any failure, a missing
 * stream included, becomes "Dit bestand kon niet worden gelezen.".
 */
internal fun readFile(context: Context, uri: Uri): Result<PickedFile> = runCatching {
    val resolver = context.contentResolver
    val name = runCatching {
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment.orEmpty()
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IOException()
    PickedFile(bytes, name, resolver.getType(uri) ?: "application/octet-stream")
}.recoverCatching { throw IOException("Dit bestand kon niet worden gelezen.", it) }
