/*
 * TCard is the base surface, and VelvaraCard only chooses its colours. LoadingCard fills a TCard
 * with placeholder bars. LoadingBlock shows a spinner without any card. Every card spans the full
 * width, with a 1dp border and 20dp corners.
 */
package info.velvara.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import info.velvara.app.ui.theme.VelvaraTheme

// =============================================================================
// Cards
// =============================================================================

/**
 * The rounded card most screens are built from. A non-null onClick makes the whole card
 * clickable; null leaves it inert.
 */
@Composable
fun TCard(
    contentPadding: PaddingValues = PaddingValues(18.dp),
    containerColor: Color = VelvaraTheme.colors.surface,
    borderColor: Color = VelvaraTheme.colors.line,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(20.dp)
    // A null onClick adds no clickable modifier at all, so an inert card gets neither a ripple nor
    // click semantics.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        shape = shape,
        color = containerColor,
        border = BorderStroke(1.dp, borderColor),
    ) {
        // The content padding sits inside the border and the shape. The content is laid out as a
        // Column, so callers write ColumnScope children.
        Column(Modifier.padding(contentPadding), content = content)
    }
}

/** TCard in the accent's soft tint when [accent] is set. */
@Composable
fun VelvaraCard(
    accent: Boolean = false,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = VelvaraTheme.colors
    // With accent set, the card uses the soft accent fill and an accent border at 30% alpha.
    // Otherwise it keeps TCard's own default colours, with only its padding lowered to 16dp.
    TCard(
        contentPadding = contentPadding,
        containerColor = if (accent) colors.accentSoft else colors.surface,
        borderColor = if (accent) colors.accent.copy(alpha = 0.3f) else colors.line,
        content = content,
    )
}

/** A card of [lines] grey placeholder bars while content loads; the last bar is shorter. */
@Composable
fun LoadingCard(lines: Int = 3) {
    TCard {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Example: lines = 3 gives two full-width bars and a third at 60%. lines = 1 gives one
            // bar at 60%. lines = 0 leaves only the card's padding.
            repeat(lines) { i ->
                Box(
                    Modifier
                        .fillMaxWidth(if (i == lines - 1) 0.6f else 1f)
                        .height(12.dp)
                        .background(VelvaraTheme.colors.chip, RoundedCornerShape(6.dp))
                )
            }
        }
    }
}

/** A centred spinner in a block of fixed height. */
@Composable
fun LoadingBlock() {
    // The fixed 160dp height keeps the surrounding layout steady while the spinner shows.
    Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = VelvaraTheme.colors.accent, strokeWidth = 2.dp)
    }
}
