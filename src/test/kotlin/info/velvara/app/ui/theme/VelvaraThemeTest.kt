/*
 * Checks that VelvaraTheme turns its mode and palette inputs into the colours screens read, both
 * through VelvaraTheme.colors and through MaterialTheme. Mode and palette sit in Compose state, so
 * changing them inside runOnIdle recomposes the content. On each composition the content captures
 * the current colour set and primary colour for the next check.
 */
package info.velvara.app.ui.theme

import android.app.Application
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import info.velvara.app.domain.model.PaletteName
import info.velvara.app.domain.model.ThemeMode
import info.velvara.app.ui.composeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VelvaraThemeTest {
    @get:Rule val rule = composeRule()

    /** A new mode or palette recolours what screens read, in both colour sets. */
    @Test
    fun modeAndPaletteReachTheColoursScreensRead() {
        var mode by mutableStateOf(ThemeMode.AUTO)
        var palette by mutableStateOf(PaletteName.ORANJE)
        var seen: VelvaraColors? = null
        var primary = Color.Unspecified
        rule.setContent {
            VelvaraTheme(themeMode = mode, palette = palette) {
                seen = VelvaraTheme.colors
                primary = MaterialTheme.colorScheme.primary
            }
        }
        // AUTO follows the system, which is light here.
        rule.runOnIdle {
            assertFalse(seen!!.dark)
            // In light mode the accent comes from paletteAccent with dark false, while accentDeep
            // takes no mode at all.
            assertEquals(paletteAccent(PaletteName.ORANJE, false), seen!!.accent)
            assertEquals(paletteAccentDeep(PaletteName.ORANJE), seen!!.accentDeep)
            assertEquals(Color(0xFFF2EBDD), seen!!.paper)
            mode = ThemeMode.DARK
            palette = PaletteName.BLAUW
        }
        rule.runOnIdle {
            assertTrue(seen!!.dark)
            assertEquals(paletteAccent(PaletteName.BLAUW, true), seen!!.accent)
            // Material's primary equals the theme accent, so Material components follow the
            // palette.
            assertEquals(primary, seen!!.accent)
            // paper takes a different value once the mode is dark.
            assertEquals(Color(0xFF14110E), seen!!.paper)
        }
    }
}
