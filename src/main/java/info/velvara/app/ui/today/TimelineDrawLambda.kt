/*
 * Holds the timeline's drawing inputs in a class that implements the DrawScope function type, so
 * it can be passed wherever a draw lambda is expected; each call hands those stored values and the
 * given DrawScope to drawTimeline.
 */
package info.velvara.app.ui.today

import androidx.compose.ui.graphics.drawscope.DrawScope
import info.velvara.app.ui.theme.VelvaraColors
import java.time.LocalTime

/** Drawing lambda for the timeline on the today screen. */
internal class TimelineDrawLambda(
    private val colors: VelvaraColors,
    private val rows: List<TimelineRow>,
    private val dayStart: LocalTime,
    private val dayEnd: LocalTime,
    private val nowTime: LocalTime,
    private val minutesUntilDeparture: Float,
) : Function1<DrawScope, Unit> {
    override fun invoke(drawScope: DrawScope) {
        // The constructor values stay fixed; only the DrawScope changes from call to call.
        drawTimeline(
            colors = colors,
            rows = rows,
            dayStart = dayStart,
            dayEnd = dayEnd,
            nowTime = nowTime,
            minutesUntilDeparture = minutesUntilDeparture,
            drawScope = drawScope,
        )
    }
}
