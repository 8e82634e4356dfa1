package info.velvara.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import info.velvara.app.R

/** Condensed display face for big numbers and the logo letter. */
val anton = FontFamily(Font(R.font.anton_regular))

/** Handwritten face for the small notes beside headings. */
val caveat = FontFamily(
    Font(R.font.caveat_medium, FontWeight.Medium),
    Font(R.font.caveat_bold, FontWeight.Bold),
)

/** Headings, labels and buttons. */
val spaceGrotesk = FontFamily(
    Font(R.font.space_grotesk_regular, FontWeight.Normal),
    Font(R.font.space_grotesk_medium, FontWeight.Medium),
    Font(R.font.space_grotesk_semibold, FontWeight.SemiBold),
    Font(R.font.space_grotesk_bold, FontWeight.Bold),
)

/** Running text. */
val inter = FontFamily(
    Font(R.font.inter_regular, FontWeight.Normal),
    Font(R.font.inter_medium, FontWeight.Medium),
    Font(R.font.inter_semibold, FontWeight.SemiBold),
    Font(R.font.inter_bold, FontWeight.Bold),
)

private fun style(family: FontFamily, weight: FontWeight, size: Int, line: Int, spacing: Double = 0.0) =
    TextStyle(fontFamily = family, fontWeight = weight, fontSize = size.sp, lineHeight = line.sp, letterSpacing = spacing.sp)

/** The Material type scale of the app, handed to MaterialTheme by VelvaraTheme. */
val velvaraTypography = Typography(
    displayLarge   = style(anton, FontWeight.Normal, 56, 60),
    displayMedium  = style(anton, FontWeight.Normal, 44, 48),
    displaySmall   = style(anton, FontWeight.Normal, 36, 40),
    headlineLarge  = style(spaceGrotesk, FontWeight.Bold, 30, 36, -0.5),
    headlineMedium = style(spaceGrotesk, FontWeight.Bold, 26, 32, -0.3),
    headlineSmall  = style(spaceGrotesk, FontWeight.SemiBold, 22, 28),
    titleLarge     = style(spaceGrotesk, FontWeight.SemiBold, 20, 26),
    titleMedium    = style(spaceGrotesk, FontWeight.SemiBold, 17, 22),
    titleSmall     = style(spaceGrotesk, FontWeight.SemiBold, 15, 20),
    bodyLarge      = style(inter, FontWeight.Normal, 16, 24),
    bodyMedium     = style(inter, FontWeight.Normal, 14, 20),
    bodySmall      = style(inter, FontWeight.Normal, 12, 17),
    labelLarge     = style(spaceGrotesk, FontWeight.SemiBold, 14, 18),
    labelMedium    = style(spaceGrotesk, FontWeight.Medium, 12, 16, 0.2),
    labelSmall     = style(spaceGrotesk, FontWeight.Medium, 11, 14, 0.4),
)

/** Named text styles outside the Material scale; also reachable as VelvaraTheme.type. */
object VelvaraType {
    val body: TextStyle = velvaraTypography.bodyMedium
    val caption: TextStyle = velvaraTypography.labelMedium
    /** Small upper-case label above a group of rows. */
    val microLabel: TextStyle = style(spaceGrotesk, FontWeight.SemiBold, 11, 14, 1.2)

    fun headline(): TextStyle = velvaraTypography.headlineMedium
}
