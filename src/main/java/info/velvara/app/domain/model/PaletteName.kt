/*
 * Lists the five palette choices; UserPreferences defaults to ORANJE.
 */
package info.velvara.app.domain.model

enum class PaletteName { ORANJE, BLAUW, GROEN, PAARS, ROZE }
