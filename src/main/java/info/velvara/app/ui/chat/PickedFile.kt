/*
 * Carries a picked file's raw bytes with its name and MIME type.
 */
package info.velvara.app.ui.chat

internal data class PickedFile(val bytes: ByteArray, val name: String, val mime: String)
