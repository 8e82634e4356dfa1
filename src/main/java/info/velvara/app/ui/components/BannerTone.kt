/*
 * Lists four tones, declared in order from INFO to ERROR.
 */
package info.velvara.app.ui.components

enum class BannerTone { INFO, SUCCESS, WARNING, ERROR }
