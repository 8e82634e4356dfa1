package info.velvara.app.ui.profile

import android.content.Context
import android.net.Uri

/**
 * Loads the picked image as JPEG bytes for the avatar.
 */
internal fun loadAvatarBytes(context: Context, uri: Uri): ByteArray? =
    AvatarImage.loadJpeg(context, uri)
