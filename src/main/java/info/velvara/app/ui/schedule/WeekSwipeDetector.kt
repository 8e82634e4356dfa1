/*
 * Turns horizontal drags into week navigation by summing drag deltas into shared state and
 * shifting one week when a drag ends far enough. The total is reset after each drag ends or is
 * cancelled.
 */
package info.velvara.app.ui.schedule

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

internal class WeekSwipeDetector(
    private val viewModel: ScheduleViewModel,
    private val dragTotal: MutableState<Float>,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        scope.detectHorizontalDragGestures(
            onDragEnd = {
                if (abs(dragTotal.value) > 90f) {
                    // A positive total means a rightward drag, which moves back one week. For
                    // example, +120 gives shiftWeek(-1), -150 gives shiftWeek(1), and ±90 or less
                    // leaves the week unchanged.
                    viewModel.shiftWeek(if (dragTotal.value > 0) -1L else 1L)
                }
                dragTotal.value = 0f
            },
            // A drag taken over by a parent starts the next one from zero as well.
            onDragCancel = { dragTotal.value = 0f },
            onHorizontalDrag = { change, drag ->
                change.consume()
                dragTotal.value += drag
            },
        )
    }
}
