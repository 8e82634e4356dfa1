/*
 * Wraps a lesson tap as a no-argument function object whose invoke forwards all of its fields to
 * scheduleLessonClick. That function ends up calling only model.selectLesson with the lesson.
 */
package info.velvara.app.ui.schedule

import androidx.compose.runtime.MutableState
import info.velvara.app.domain.model.Lesson
import java.time.LocalDate

internal class LessonClickAction(
    private val lesson: Lesson,
    private val model: ScheduleViewModel,
    private val trainingLesson: MutableState<Lesson?>,
    private val trainingTwinDate: MutableState<LocalDate?>,
    private val trainingLoading: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The three training state holders are passed through as given, but the selection itself
     * depends only on the lesson.
     */
    override fun invoke() = scheduleLessonClick(lesson, model, trainingLesson, trainingTwinDate, trainingLoading)
}

/** Opens the lesson's detail sheet. */
internal fun scheduleLessonClick(
    lesson: Lesson,
    model: ScheduleViewModel,
    trainingLesson: MutableState<Lesson?>,
    trainingTwinDate: MutableState<LocalDate?>,
    trainingLoading: MutableState<Boolean>,
) = model.selectLesson(lesson)
