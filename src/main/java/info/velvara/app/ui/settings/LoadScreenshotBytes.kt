package info.velvara.app.ui.settings

import android.content.Context
import android.net.Uri
import info.velvara.app.ui.profile.AvatarImage

/**
 * Returns null only when both attempts fail; the smaller fallback is returned without rechecking
 * its size.
 */
internal fun loadScreenshotBytes(context: Context, uri: Uri): ByteArray? {
    val primary = AvatarImage.loadJpeg(
        context,
        uri,
        1600,
        75,
    )
    if (primary != null && primary.size <= 2097152) {
        return primary
    }
    // Retry smaller and more compressed when the first encoding failed or exceeds 2 MiB.
    return AvatarImage.loadJpeg(
        context,
        uri,
        1200,
        55,
    )
}
