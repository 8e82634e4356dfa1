/*
 * Lists the three theme modes; UserPreferences defaults to AUTO.
 */
package info.velvara.app.domain.model

enum class ThemeMode { AUTO, LIGHT, DARK }
